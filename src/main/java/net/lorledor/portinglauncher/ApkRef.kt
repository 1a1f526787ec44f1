package net.lorledor.portinglauncher

/** 이름/경로/크기/수정 시각/etag 로 된 파일 참조. */
data class ApkRef(val name: String, val path: List<String>, val size: Long, val mtime: Long, val etag: String)
