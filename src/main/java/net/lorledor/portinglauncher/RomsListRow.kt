package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RomsListRow(
    private val items: List<RomGame>,
    private val vm: MainViewModel,
    private val selected: RomPlatform
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val game = items[index]
        // The fourth parameter is left at its default value
        RomRow(vm, selected, game)
    }
}
