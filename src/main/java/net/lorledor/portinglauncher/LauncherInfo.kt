package net.lorledor.portinglauncher

/** 서버에 올라온 최신 런처. */
data class LauncherInfo(val versionCode: Int, val versionName: String, val url: String, val size: Long)
