/*
 * Draws a company name as a bold 13sp heading inside a lazy grid item, using a fixed ARGB color.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RomsCompanyLabel(
    private val company: String,
): @Composable (LazyGridItemScope) -> Unit{
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
        // The 14dp top padding against 2dp at the bottom puts more space above the label than
        // below it, so it sits nearer the item that follows it.
        Text(
            company,
            color = Color(0xFFD8D0FF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 2.dp),
        )

    }

}
