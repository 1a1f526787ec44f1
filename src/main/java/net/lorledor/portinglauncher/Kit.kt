package net.lorledor.portinglauncher

/** 에뮬레이터 키트의 앱 하나. */
data class KitApp(
    val id: String,
    val kind: String,
    val title: String,
    val description: String,
    val version: String,
    val packageName: String,
    val size: Long,
    val iconUrl: String?,
)

/** 시스템별 BIOS 파일 하나. */
data class KitBiosFile(
    val id: String,
    val group: String,
    val title: String,
    val description: String,
    val fileName: String,
    val size: Long,
)

/** BIOS 가 필요한 시스템 하나와 그 파일들. */
data class KitSystem(val system: String, val label: String, val files: List<KitBiosFile>)

/** /api/emukit 결과. */
data class KitData(val apps: List<KitApp>, val bios: List<KitSystem>)
