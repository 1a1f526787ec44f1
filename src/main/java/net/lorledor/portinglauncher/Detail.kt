package net.lorledor.portinglauncher

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun mb(bytes: Long): String = "%.1fMB".format(bytes / 1048576.0)

/** 게임 상세: 아이콘·제목, 정보/파일 블록, 본문 마크다운. */
@Composable
fun DetailScreen(vm: MainViewModel, slug: String) {
    val g = vm.game(slug)
    if (g == null) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("게임을 찾을 수 없어요", color = Brand.Muted)
            TextButton(onClick = { vm.back() }) { Text("뒤로") }
        }
        return
    }
    var icon by remember(slug) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(slug) { icon = vm.iconFor(g) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로", tint = Brand.Text)
            }
            Text(
                g.title,
                color = Brand.Text,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)).background(Brand.SurfaceHigh)) {
                    icon?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                Column(Modifier.weight(1f)) {
                    Text(g.title, color = Brand.Text, fontWeight = FontWeight.Black, fontSize = 22.sp)
                    if (g.summary.isNotBlank()) Text(g.summary, color = Brand.Muted, fontSize = 14.sp)
                }
            }
            DetailInfoBlock(g, vm)
            MarkdownView(g.body, loader = { vm.thumb(it) })
        }
    }
}

/** NAS 스캔 결과 카드: APK·데이터 요약, 진행률, 동작 버튼. */
@Composable
fun NasCard(vm: MainViewModel, game: Game, scan: NasScan) {
    val slug = game.slug
    Column(
        Modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("NAS", color = Brand.Lime, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        scan.apk?.let { Text(it.name, color = Brand.Text, fontSize = 14.sp) }
        val data = scan.dataFiles
        if (data.isNotEmpty()) {
            Text("데이터 ${data.size}개 · ${mb(data.sumOf { it.size })}", color = Brand.Muted, fontSize = 13.sp)
        }
        vm.nasProgress[slug]?.let { p ->
            Text(
                if (p.count > 0) "${p.phase} (${p.index}/${p.count})" else p.phase,
                color = Brand.Muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            LinearProgressIndicator(
                progress = { p.fraction },
                color = Brand.Lime,
                trackColor = Brand.Line,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when (vm.nasAction(slug)) {
                NasAction.Install -> Button(onClick = { vm.nasInstall(slug) }) { Text("설치") }
                NasAction.Installing -> Button(onClick = {}, enabled = false) { Text("설치 중…") }
                NasAction.Data -> Button(onClick = { vm.nasInstall(slug, true) }) { Text("데이터 받기") }
                NasAction.Update -> Button(onClick = { vm.nasInstall(slug) }) { Text("업데이트") }
                NasAction.Run -> Button(onClick = { vm.runNas(slug) }) { Text("실행") }
            }
            if (vm.hasNasRecord(slug)) {
                OutlinedButton(onClick = { vm.uninstallNas(slug) }) { Text("삭제") }
            }
        }
    }
}

/** 서버 파일 한 줄: 이름·라벨·크기, 진행률, 동작 버튼. */
@Composable
fun FileRow(vm: MainViewModel, game: Game, f: GameFile) {
    Column(
        Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(f.slot, color = Brand.Text, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${f.name} · ${mb(f.size)}", color = Brand.Muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            when (vm.action(game, f)) {
                FileAction.Download -> Button(onClick = { vm.download(game, f) }) { Text("받기") }
                FileAction.Update -> Button(onClick = { vm.download(game, f) }) { Text("업데이트") }
                FileAction.Run -> {
                    Button(onClick = { vm.run(game, f) }) { Text("실행") }
                    OutlinedButton(onClick = { vm.uninstallFile(game, f) }) { Text("삭제") }
                }
            }
        }
        vm.progress[f.id]?.let { p ->
            LinearProgressIndicator(
                progress = { p },
                color = Brand.Lime,
                trackColor = Brand.Line,
                modifier = Modifier.fillMaxWidth().height(4.dp),
            )
        }
    }
}
