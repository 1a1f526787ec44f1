package net.lorledor.portinglauncher

/** ROM 게임 한 개. */
data class RomGame(
    val title: String,
    val titleEn: String,
    val kind: String,
    val path: List<String>,
    val size: Long,
    val mtime: Long,
    val coverUrl: String = "",
)
