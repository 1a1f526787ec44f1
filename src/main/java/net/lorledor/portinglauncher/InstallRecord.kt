package net.lorledor.portinglauncher

/** 서버 파일로 설치한 기록: 패키지, 버전 코드, 받은 파일 id. */
data class InstallRecord(val packageName: String, val versionCode: Long, val fileId: String)
