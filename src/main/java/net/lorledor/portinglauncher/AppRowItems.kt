/*
 * Draws one row of a grid of apps that are already split into rows, placing the row's tiles side
 * by side 8 dp apart.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun AppRowItems(
    items: List<List<KitApp>>,
    cols: Int,
    vm: MainViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val rowItems = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tile takes weight 1f, an equal share of the width.
        rowItems.forEach { item ->
            KitAppTile(
                vm = vm,
                app = item,
                modifier = Modifier.weight(1f)
            )
        }
        // Pad a short last row so every tile keeps the same width.
        repeat(cols - rowItems.size) {
            // With cols 4 and 3 apps, one Spacer fills the fourth slot; a row longer than cols
            // gets none.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
