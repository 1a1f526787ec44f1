/*
 * Renders the launcher's bottom-bar tab entries as one clickable column per item, highlighting the
 * selected tab. Each entry animates its tint and icon scale when the selection changes. It shows a
 * red count badge when the view model reports pending updates for that tab. The class is itself a
 * composable taking a Modifier, so the caller supplies the container and the modifier every entry
 * shares. Tapping only reports the tab through onPick, and updating the selection is left to the
 * caller.
 */
package net.lorledor.portinglauncher

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items pairs each tab with its visible label, and their order is the on-screen order; tab is the
 * selected one, matched by equality against each item.
 */
internal class GlassTabBarContent(
    private val items: List<Pair<MainTab, String>>,
    private val tab: MainTab,
    private val pillShape: RoundedCornerShape,
    private val onPick: (MainTab) -> Unit,
    private val vm: MainViewModel,
) : @Composable (Modifier) -> Unit {
    /**
     * The same modifier m is applied to every entry, so any size or weight in it goes to each tab
     * rather than to the bar as a whole.
     */
    @Composable override fun invoke(m: Modifier) {
            items.forEach { (t, label) ->
                val selected = t == tab
                // Animates over 220 ms between white for the selected tab and a pale lavender
                // otherwise; this one color tints both the icon and the label.
                val color by animateColorAsState(
                    if (selected) Color.White else Color(0xFFC7BFF0),
                    tween(220),
                    label = "tabColor",
                )
                // A damping ratio below 1 lets the selected icon overshoot slightly past 1.1
                // before settling.
                val scale by animateFloatAsState(
                    if (selected) 1.1f else 1.0f,
                    spring(dampingRatio = 0.6f, stiffness = 500f),
                    label = "tabScale",
                )
                Column(
                    modifier = m
                        .clip(pillShape)
                        .clickable { onPick(t) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box(
                        modifier = Modifier.graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        },
                    ) {
                        when (t) {
                            MainTab.Games -> Icon(TabPorts, null, Modifier.size(22.dp), color)
                            MainTab.Apps -> Icon(TabApps, null, Modifier.size(22.dp), color)
                            MainTab.Roms -> Icon(TabRoms, null, Modifier.size(22.dp), color)
                            MainTab.Kit -> Icon(TabKit, null, Modifier.size(22.dp), color)
                            // Report draws no icon, leaving only its label below.
                            MainTab.Report -> {}
                            // Settings shows AvatarCircle at the same 22 dp as the vector icons.
                            MainTab.Settings -> AvatarCircle(vm, 22.dp)
                        }
                        // Pending-update badge in the icon's top-end corner
                        val count = vm.tabUpdateCount(t)
                        // A count of zero or less draws no badge.
                        if (count > 0) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(9.dp, (-6).dp)
                                    .defaultMinSize(16.dp, 16.dp)
                                    .background(
                                        Brush.verticalGradient(listOf(Color(0xFFFF6B6B), Color(0xFFE11D48))),
                                        CircleShape,
                                    )
                                    .border(1.dp, Color.White, CircleShape)
                                    .padding(horizontal = 3.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Counts above 9 collapse to "9+", so 3 shows "3" and 12 shows
                                // "9+"; the 16 dp minimum plus horizontal padding lets the
                                // two-character text stretch the circle into a pill.
                                Text(
                                    if (count > 9) "9+" else count.toString(),
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 12.sp,
                                )
                            }
                        }
                    }
                    Text(
                        label,
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
}
