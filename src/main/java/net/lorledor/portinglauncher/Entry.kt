package net.lorledor.portinglauncher

/** Grid entries: computed banner, section headers, or games. */
sealed interface Entry {
    data class Header(val name: String, val count: Int) : Entry
    data class Item(val game: Game) : Entry

    /** "업데이트 가능" 배너. count = 업데이트 가능한 개수. */
    data class UpdateBanner(val count: Int) : Entry
}
