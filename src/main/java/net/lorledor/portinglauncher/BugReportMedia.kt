package net.lorledor.portinglauncher

import android.graphics.Bitmap
import android.net.Uri

/** 첨부 한 장 — 사진 또는 동영상. */
class BugReportMedia(
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
    val isVideo: Boolean,
    val durationMs: Long,
    val thumb: Bitmap?,
)
