package net.lorledor.portinglauncher

/** NAS(WebDAV) 접속 설정. */
data class NasConfig(
    val baseUrl: String,   // 접속 주소
    val root: String,      // WebDAV 작업 폴더 경로
    val username: String,
    val password: String,
) {
    // 자격증명(password) 이 로그/크래시 덤프에 새지 않도록 접속 URL 만 노출.
    override fun toString() = "NasConfig($baseUrl$root, $username)"
}
