package net.lorledor.portinglauncher

import java.io.IOException

/** NAS 요청 실패 예외 (상태 코드 + 메시지). */
class NasException(val status: Int, message: String) : IOException(message)
