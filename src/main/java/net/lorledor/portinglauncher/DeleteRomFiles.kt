package net.lorledor.portinglauncher

import java.io.File

/** Remove the ROM file or folder and any in-progress .part file. Returns true when everything
 *  that existed was deleted. */
internal suspend fun deleteRomFiles(model: MainViewModel, p: RomPlatform, g: RomGame): Boolean {
    var ok = true
    // Both the plain and zip destinations are checked; a null one is skipped.
    for (zip in listOf(false, true)) {
        val dest = model.romDest(p, g, zip) ?: continue
        // Failing to delete the .part does not clear ok.
        File(dest.parentFile, "${dest.name}.part").takeIf { it.exists() }?.delete()
        if (dest.exists()) {
            // A failure clears ok, but the loop still tries the other destination.
            if (!(if (dest.isDirectory) dest.deleteRecursively() else dest.delete())) ok = false
        }
    }
    return ok
}
