package net.lorledor.portinglauncher

import java.io.File

/** 내보낼 플랫폼 하나와 그 항목들. */
class ExportPlatform(val code: String, val name: String, val dir: File, val items: List<ExportItem>)
