package net.lorledor.portinglauncher

/** Scan a slug's NAS file tree for display. */
internal suspend fun scanNasScan(model: MainViewModel, d: Dav, slug: String): NasScan? {
    // Delegates to scanForDisplay, passing the given Dav through.
    return model.scanForDisplay(d, slug)
}
