package net.lorledor.portinglauncher

/**
 * "ROM 폴더 정리" — [scope] 플랫폼의 ROM 폴더를 [toEsde] 방향으로 이동 ([MainViewModel.migrateRoms]).
 */
internal class TidyRomFoldersTask(
    private val model: MainViewModel,
    private val scope: List<RomPlatform>,
    private val toEsde: Boolean,
) {
    /**
     * All of scope moves in one migrateRoms call; toEsde sets direction.
     */
    suspend fun execute() = model.migrateRoms(scope, toEsde)
}
