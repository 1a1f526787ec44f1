package net.lorledor.portinglauncher

/**
 * 파일 리스팅 항목. `rel` 은 항목의 상대 경로.
 */
data class AbsFile(
    val rel: List<String>,
    val url: String,
    val size: Long,
    val mtime: Long,
)
