package net.lorledor.portinglauncher

/** NAS 파일 1건. */
data class NasFile(
    val group: NasGroup,
    val rel: String, // 그룹 폴더 기준 상대 경로 (슬래시 구분)
    val url: String,
    val size: Long,
    val mtime: Long, // 수정 시각
    val etag: String, // 내용 식별자
) {
    /**
     * A rel without '/' is its own name.
     */
    val name: String get() = rel.substringAfterLast('/')
    /**
     * For example, group Obb with rel "a/b.obb" gives "Obb/a/b.obb".
     */
    val key: String get() = "${group.name}/$rel"
    /** 크기·수정 시각·etag 를 묶은 시그니처. */
    val sig: String get() = "$size|$mtime|$etag"

    /** Apk 가 아닌 그룹의 .zip 파일 여부. */
    val isZip: Boolean
        get() = group != NasGroup.Apk && rel.endsWith(".zip", ignoreCase = true)
}
