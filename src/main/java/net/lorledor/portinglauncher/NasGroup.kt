package net.lorledor.portinglauncher

/** NAS 파일 그룹. */
enum class NasGroup { Apk, Obb, Data }
