package net.lorledor.portinglauncher

/** Scans one game's NAS folder. */
internal suspend fun scanAllNasScan(d: Dav, g: Game): NasScan? = d.scanGame(g)
