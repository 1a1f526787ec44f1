package net.lorledor.portinglauncher

/**
 * 게임 커버 이미지 URL 을 NAS 폴더에서 구합니다. 나나니/앱 항목은 null.
 */
internal class ThumbUrlTask(
    private val game: Game,
    private val dav: Dav,
    private val model: MainViewModel,
) {
    /**
     * Entries with isNaninani or isApp return null without calling dav.
     */
    suspend fun execute(): String? =
        if (game.isNaninani || game.isApp) null else dav.coverUrl(model.nasFolder(game.slug))
}
