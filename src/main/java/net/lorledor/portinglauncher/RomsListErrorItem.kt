/*
 * Shows an error message as a lazy list item, in the theme's error color and bodyMedium style with
 * 8dp padding. It matches RomsGridErrorItem except for the item scope it accepts.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RomsListErrorItem(
    private val err: String,
): @Composable (LazyItemScope) -> Unit{
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Text(
            err,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(8.dp),
        )

    }

}
