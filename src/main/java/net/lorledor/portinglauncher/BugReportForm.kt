/*
 * Holds the bug report form as Compose snapshot state, so any UI reading these fields updates when
 * they change. Getters derived from the multi-select categories follow enum declaration order, not
 * the order of selection.
 */
package net.lorledor.portinglauncher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 제출 폼 상태. */
class BugReportForm {
    val categories = mutableStateListOf(BugReportCategory.Game)
    /** 게임 slug. needsGamePick 일 때 사용. */
    var gameSlug by mutableStateOf<String?>(null)
    /** 사용자가 입력한 ROM 파일명. */
    var romName by mutableStateOf("")
    var title by mutableStateOf("")
    var body by mutableStateOf("")
    var includeDevice by mutableStateOf(true)
    val media = mutableStateListOf<BugReportMedia>()

    val category: BugReportCategory
        get() = BugReportCategory.entries.firstOrNull { it in categories } ?: BugReportCategory.Other
    val categoryCodes: String
        get() = BugReportCategory.entries.filter { it in categories }.joinToString(",") { it.code }
    val needsGamePick: Boolean
        get() = BugReportCategory.Game in categories || BugReportCategory.App in categories

    /** 다중 선택 토글. 마지막 남은 카테고리는 해제하지 않는다. */
    fun toggle(c: BugReportCategory) {
        if (c in categories) {
            if (categories.size > 1) categories.remove(c)
        } else {
            categories.add(c)
        }
    }

    fun clear() {
        // Restores the single default Game category so the list is never left empty.
        categories.clear(); categories.add(BugReportCategory.Game); gameSlug = null
        romName = ""; title = ""; body = ""; includeDevice = true; media.clear()
    }
}
