package net.lorledor.portinglauncher

import java.security.MessageDigest

class NasScan(
    val apk: NasFile?,
    val obb: List<NasFile>,
    val data: List<NasFile>,
    val cover: NasFile?,
) {
    /** OBB + DATA 전체. */
    val dataFiles: List<NasFile> get() = obb + data

    /**
     * DATA(+OBB) 묶음의 결정적 지문:
     * 항목별 "key|size|mtime" → 정렬 → "\n" 조인 → SHA-1 hex(소문자).
     */
    val fingerprint: String by lazy {
        // Sorting makes the hash ignore listing order, so the same files always give one
        // fingerprint.
        val joined = dataFiles.map { "${it.key}|${it.size}|${it.mtime}" }.sorted().joinToString("\n")
        MessageDigest.getInstance("SHA-1")
            .digest(joined.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * A cover alone still counts as empty.
     */
    val isEmpty: Boolean get() = apk == null && obb.isEmpty() && data.isEmpty()
}
