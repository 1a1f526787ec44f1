package net.lorledor.portinglauncher

/**
 * Root folder name; internal, so code outside this module cannot reference it.
 */
internal const val NANINANI_ROOT = "nx2android"

/** 폴더명이 경로 조각으로 안전한지(빈값/상위참조/분리자/NUL 제외). */
fun safeSegment(s: String): Boolean =
    s.isNotEmpty() && s != "." && s != ".." && '/' !in s && '\\' !in s && '\u0000' !in s

/** 숨김·썸네일·부분파일 등 무시할 항목(이름 기준). */
internal fun ignoredName(name: String): Boolean =
    name.startsWith("@eaDir") || name.startsWith("#recycle") || name == ".DS_Store" ||
        name.equals("Thumbs.db", true) || name.endsWith(".part", true)
