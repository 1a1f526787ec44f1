/*
 * Downloads one BIOS file with progress under key, then moves it into dest.
 */
package net.lorledor.portinglauncher

import java.io.File
import java.io.IOException

/** BIOS 파일 하나 받아 dest 자리로 옮겨요. */
internal fun MainViewModel.downloadBios(biosFile: KitBiosFile, dest: File, key: String) {
    val fileId = biosFile.id
    val tmp = api.download(api.emukitFileUrl(fileId), downloadDir(), "bios$fileId", biosFile.fileName, biosFile.size) {
        kitProgress[key] = it.toFloat()
    }
    // A missing parent folder is created; if that fails, an IOException stops the move.
    dest.parentFile?.let { dir -> if (!dir.isDirectory && !dir.mkdirs()) throw IOException("폴더를 만들지 못했어요") }
    moveInto(tmp, dest)
}
