package net.lorledor.portinglauncher

/** Fetches a game's ROM through MainViewModel.fetchRom. */
internal suspend fun downloadRomFiles(model: MainViewModel, d: Dav, p: RomPlatform, g: RomGame, key: String) {
    // All fetch behaviour and errors come from fetchRom.
    model.fetchRom(d, p, g, key)
}
