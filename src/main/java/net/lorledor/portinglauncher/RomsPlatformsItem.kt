package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class RomsPlatformsItem(
    private val items: List<RomPlatform>,
    private val vm: MainViewModel
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; this platform also keys the remembered click handler
        // below.
        val platform = items[index]
        // Click handler is kept across recompositions while vm and platform stay the same
        val onClick = remember(vm, platform) { SelectRomFolderAction(vm, platform) }
        RomTile(platform, onClick)
    }
}
