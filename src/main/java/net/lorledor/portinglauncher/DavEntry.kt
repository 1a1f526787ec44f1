package net.lorledor.portinglauncher

/** WebDAV resource. */
data class DavEntry(
    val name: String,
    val isDir: Boolean,
    val size: Long,
    val mtime: Long,
    val etag: String,
)
