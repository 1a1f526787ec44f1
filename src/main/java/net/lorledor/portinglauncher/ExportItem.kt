package net.lorledor.portinglauncher

import java.io.File

/** An item to export; isDir marks a directory. */
class ExportItem(val title: String, val file: File, val isDir: Boolean, val coverUrl: String)
