package net.lorledor.portinglauncher

import android.net.Uri
import java.io.File

/**
 * 보조 — [out] 경로 압축본을 video/mp4 미디어로 다시 읽어옵니다.
 */
internal class LoadCompressedTask(
    private val model: MainViewModel,
    private val out: File,
) {
    /**
     * The type is always passed as video/mp4, whatever the file's extension.
     */
    suspend fun execute(): BugReportLoad =
        loadBugReportMedia(
            model.app.contentResolver,
            Uri.fromFile(out),
            "video/mp4",
        )
}
