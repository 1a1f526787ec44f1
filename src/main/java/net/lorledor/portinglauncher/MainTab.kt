package net.lorledor.portinglauncher

/** 목록 화면의 탭. */
enum class MainTab { Games, Apps, Roms, Kit, Report, Settings }
