/*
 * Draws one row of a grid of systems that are already split into rows, placing tiles side by side
 * 8 dp apart with a click handler per tile.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun SystemRowItems(
    items: List<List<KitSystem>>,
    cols: Int,
    vm: MainViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val rowItems = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        rowItems.forEach { item ->
            val onClick = remember(vm, item) { KitSystemOnClick(vm, item) }
            KitSystemTile(
                item = item,
                modifier = Modifier.weight(1f),
                onClick = onClick
            )
        }
        // Pad a short last row so every tile keeps the same width.
        repeat(cols - rowItems.size) {
            // With cols 3 and 1 system, two Spacers fill the empty slots.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
