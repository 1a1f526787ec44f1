package net.lorledor.portinglauncher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TabItems = listOf(
    MainTab.Games to "포팅",
    MainTab.Apps to "앱",
    MainTab.Roms to "에뮬롬",
    MainTab.Kit to "키트",
    MainTab.Report to "제보",
    MainTab.Settings to "설정",
)

/** 목록 화면: 검색창 + 탭 본문 + 하단 글래스 탭 바. */
@Composable
fun ListScreen(vm: MainViewModel) {
    val query = remember { mutableStateOf("") }
    val density = LocalDensity.current
    var barHeight by remember { mutableStateOf(0.dp) }
    val pillShape = RoundedCornerShape(22.dp)
    // 제보 탭에서 뒤로 가면 들어오기 전 탭으로 돌아간다
    BackHandler(vm.tab == MainTab.Report) { vm.closeReport() }
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            if (vm.tab == MainTab.Games || vm.tab == MainTab.Apps || vm.tab == MainTab.Roms) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = { Text("검색") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            val up = vm.launcherUpdate
            if (up != null && !vm.launcherUpdateModal) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                        .glass(RoundedCornerShape(16.dp)).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "새 런처 v${up.versionName} 가 나왔어요",
                        color = Brand.Text,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = LauncherUpdateDownloadAction(vm)) {
                        Text("업데이트", color = Brand.Lime, fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = LauncherUpdateDismissAction(vm)) { Text("닫기", color = Brand.Muted) }
                }
            }
            CompositionLocalProvider(barInsets provides PaddingValues(bottom = barHeight)) {
                Box(Modifier.weight(1f)) {
                    ListScreenTabContent(0.dp, vm.tab, vm, query).invoke()
                }
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .onSizeChanged { barHeight = with(density) { it.height.toDp() } }
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .glass(pillShape)
                .height(64.dp)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlassTabBarContent(TabItems, vm.tab, pillShape, { vm.selectTab(it) }, vm)
                .invoke(Modifier.weight(1f).fillMaxHeight())
        }
    }
}
