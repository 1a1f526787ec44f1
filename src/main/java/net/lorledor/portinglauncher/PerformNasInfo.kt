package net.lorledor.portinglauncher

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Download the APK into dir unless a copy of the expected size is already there,
 * delete other finished nas_<slug>_ files in dir, and read the APK's info.
 */
internal suspend fun performNasInfo(
    dir: File, dest: File, apk: NasFile, d: Dav, model: MainViewModel, done: Ref.LongRef,
    lastPub: Ref.LongRef, slug: String, cur: Ref.ObjectRef<String?>, idx: Ref.IntRef,
    count: Ref.IntRef, total: Ref.LongRef, dataPhase: Ref.BooleanRef
): Pair<String, Long>? {
    dir.mkdirs()
    // A size of zero or less always forces a fresh download.
    if (!dest.exists() || apk.size <= 0 || dest.length() != apk.size) {
        val tmp = File(dir, "${dest.name}.part")
        d.download(apk.url, tmp, apk.size) { done.element += it; model.publishNasProgress(lastPub, slug, cur, idx, count, done, total, dataPhase) }
        model.moveInto(tmp, dest)
    }
    // Runs even without a download; keeps dest and any .part files, deleting older nas_<slug>_
    // files.
    dir.listFiles()?.filter { it.name.startsWith("nas_${slug}_") && it != dest && !it.name.endsWith(".part") }
        ?.forEach { it.delete() }
    return Installer.apkInfo(model.app, dest)
}
