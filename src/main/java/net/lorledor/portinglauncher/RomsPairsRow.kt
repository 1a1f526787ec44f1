/*
 * Draws the row at an index by splitting its platform and game pair and passing both to RomRow,
 * with true as the fourth argument.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RomsPairsRow(
    private val items: List<Pair<RomPlatform, RomGame>>,
    private val vm: MainViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (platform, game) = items[index]
        RomRow(vm, platform, game, true)
    }
}
