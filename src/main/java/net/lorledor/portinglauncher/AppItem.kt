/*
 * Builds a lazy-list item lambda that draws the app row at each index.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun AppItem(
    items: List<KitApp>,
    vm: MainViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    KitAppRow(vm = vm, app = items[index])
}
