/*
 * Draws the grid tile at an index by passing that game, the view model and the platform fixed at
 * construction to RomGameTile.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class RomsTilesItem(
    private val items: List<RomGame>,
    private val vm: MainViewModel,
    private val selected: RomPlatform
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val game = items[index]
        RomGameTile(vm, selected, game)
    }
}
