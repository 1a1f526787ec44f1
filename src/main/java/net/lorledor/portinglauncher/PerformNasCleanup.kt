package net.lorledor.portinglauncher

import kotlin.jvm.internal.Ref

/**
 * Deletes the local copies of stale NAS entries. Entries of the Apk group and
 * entries that match no group are skipped.
 */
internal suspend fun performNasCleanup(stale: List<String>, model: MainViewModel, pkg: Ref.ObjectRef<String?>) {
    for (rel in stale) {
        // The trailing slash stops a group name matching a longer prefix; unmatched entries are
        // skipped.
        val g = NasGroup.entries.firstOrNull { rel.startsWith(it.name + "/") } ?: continue
        if (g == NasGroup.Apk) continue
        // Only group and relative path are set; the rest are empty or zero.
        val f = NasFile(g, rel.removePrefix(g.name + "/"), "", 0L, 0L, "")
        // Only regular files are deleted; folders and missing paths stay.
        model.nasDest(f, pkg.element.orEmpty())?.takeIf { it.isFile }?.delete()
    }
}
