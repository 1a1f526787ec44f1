package net.lorledor.portinglauncher

/** 게임 파일에 대한 액션. */
enum class FileAction { Download, Run, Update }
