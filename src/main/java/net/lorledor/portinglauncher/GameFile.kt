package net.lorledor.portinglauncher

/**
 * One downloadable file slot of a game.
 */
data class GameFile(
    val id: String,
    val name: String,
    /** Download size in bytes. */
    val size: Long,
    /** The catalog slot label. */
    val label: String,
    /** This file's own upload time. */
    val uploadedAt: String,
    /** Absolute download URL. */
    val url: String,
) {
    /** Human slot label: the catalog label, or the file name when the label is blank. */
    val slot: String get() = label.ifBlank { name }

    /** True for a directly-installable `.apk` file. */
    val isApk: Boolean get() = name.lowercase().endsWith(".apk")
}
