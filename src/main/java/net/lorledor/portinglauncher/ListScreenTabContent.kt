/*
 * Renders the body of one fixed MainTab as a composable function object. The body fills the
 * available space and is indented on the start side by sideInset. The query state is read on each
 * composition, so edits to it recompose the tabs that search.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ListScreenTabContent(
    private val sideInset: Dp,
    private val tab: MainTab,
    private val vm: MainViewModel,
    private val query: MutableState<String>,
): @Composable () -> Unit{
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxSize().padding(start = sideInset)) {
            // Games and Apps both use GamesTab, differing only in the third argument (false for
            // Games, true for Apps). Only Games, Apps and Roms get the search text; Kit, Report
            // and Settings take just the view model.
            when (tab) {
                MainTab.Games -> GamesTab(vm, query.value, false)
                MainTab.Apps -> GamesTab(vm, query.value, true)
                MainTab.Roms -> RomsTab(vm, query.value)
                MainTab.Kit -> KitTab(vm)
                MainTab.Report -> ReportTab(vm)
                MainTab.Settings -> SettingsTab(vm)
            }
        }
    }

}
