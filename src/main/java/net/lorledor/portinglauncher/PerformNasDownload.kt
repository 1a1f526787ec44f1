package net.lorledor.portinglauncher

import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * A single NAS file: a zip is downloaded into the download folder, then extracted into
 * its target folder. Any other file is downloaded next to its destination and moved into place.
 */
internal suspend fun performNasDownload(
    dest: File, f: NasFile, model: MainViewModel, slug: String, d: Dav,
    cur: Ref.ObjectRef<String?>, pkg: Ref.ObjectRef<String?>, done: Ref.LongRef, lastPub: Ref.LongRef,
    idx: Ref.IntRef, count: Ref.IntRef, total: Ref.LongRef, dataPhase: Ref.BooleanRef
) {
    // Throws if dest has no parent; a parent that is missing and cannot be created fails early
    // with IOException.
    val p = dest.parentFile!!
    if (!p.isDirectory && !p.mkdirs()) throw IOException("폴더를 만들지 못했어요: ${p.name}")
    // Each chunk adds to the shared byte count, then republishes progress.
    val onBytes = { b: Long ->
        done.element += b
        model.publishNasProgress(lastPub, slug, cur, idx, count, done, total, dataPhase)
    }
    if (!f.isZip) {
        // The .part sits beside dest, so moveInto stays within one folder.
        val tmp = File(p, "${dest.name}.part")
        d.download(f.url, tmp, f.size, onBytes)
        model.moveInto(tmp, dest)
        return
    }
    val stage = model.downloadDir(); stage.mkdirs()
    // Slug and sig hash keep temp zips of different files apart.
    val tmp = File(stage, "zip_${slug}_${f.sig.hashCode()}.part")
    d.download(f.url, tmp, f.size, onBytes)
    cur.element = "${f.name} 압축 푸는 중…"
    model.publishNasProgress(lastPub, slug, cur, idx, count, done, total, dataPhase, true)
    // The zip is deleted even if extraction throws.
    try { model.unzipInto(tmp, f, p, pkg.element.orEmpty()) } finally { tmp.delete() }
}
