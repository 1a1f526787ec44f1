/*
 * Immutable record linking a package version to its APK entry and data fingerprint.
 */
package net.lorledor.portinglauncher

data class NasRecord(
    val packageName: String,
    val versionCode: Long,
    val apkHref: String,
    val apkMtime: Long,
    val apkSize: Long,
    val dataFingerprint: String,
)
