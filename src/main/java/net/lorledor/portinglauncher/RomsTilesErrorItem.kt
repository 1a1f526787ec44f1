/*
 * Shows an error message as a lazy grid item, styled with the theme's error color and bodyMedium
 * text and padded 8dp. Its body is the same as RomsGridErrorItem's, so a style change made to one
 * is not picked up by the other.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RomsTilesErrorItem(
    private val err: String,
): @Composable (LazyGridItemScope) -> Unit{
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
        Text(
            err,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(8.dp),
        )

    }

}
