/*
 * A fixed list of report categories, each pairing the code string with its Korean display label.
 */
package net.lorledor.portinglauncher

/** 버그 신고 카테고리. */
enum class BugReportCategory(val code: String, val label: String) {
    Game("game", "포팅 게임"),
    App("app", "똘츄앱"),
    Rom("rom", "에뮬롬"),
    Launcher("launcher", "런처"),
    Other("other", "기타"),
}
