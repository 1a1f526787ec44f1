package net.lorledor.portinglauncher

/**
 * ROM 스캔 결과: 플랫폼별 묶음.
 * [folder] = 폴더(콘솔 코드), [name] = 표시명.
 */
data class RomPlatform(
    val folder: String,
    val name: String,
    val company: String,
    val games: List<RomGame>,
)
