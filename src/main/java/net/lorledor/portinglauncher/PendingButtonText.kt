/*
 * Supplies RowScope content, such as a button label, that shows one of two texts chosen by the
 * view model's busy flag.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PendingButtonText(
    private val vm: MainViewModel,
): @Composable (RowScope) -> Unit{
    @Composable
    override fun invoke(p1: RowScope) {
        Text(text = if (vm.busy) "확인하는 중…" else "새로고침")
    }

}
