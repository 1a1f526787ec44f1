package net.lorledor.portinglauncher

/**
 * API 오류. [code] 는 에러 코드, [status] 는 상태 값.
 */
class ApiException(val code: String, val status: Int) : Exception(code)
