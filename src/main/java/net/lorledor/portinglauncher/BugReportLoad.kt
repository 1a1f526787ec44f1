package net.lorledor.portinglauncher

/** 첨부 불러오기 결과. */
class BugReportLoad(val media: BugReportMedia?, val error: String?, val tooBigVideo: Long = 0)
