/*
 * Renders a game's detail card as one column: a metadata row, then a section driven by the view
 * model's per-slug NAS state, then server file rows and an optional external-link button. The NAS
 * state is looked up only when vm.nas is non-null, so without a NAS only server content shows. A
 * found scan's apk decides which server files are hidden. Whether a scan exists also sets the
 * heading text and the link button's style.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 상세: 버전/플랫폼/포터 + NAS(스캔)·서버(다운로드) 파일을 한 카드에 합쳐 label로 구분한다. */
@Composable
internal fun DetailInfoBlock(game: Game, vm: MainViewModel) {
    Column(
        Modifier.fillMaxWidth().glass(RoundedCornerShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 메타(버전·플랫폼·포터): 베타 버전이면 배지를 붙이고, 비어 있지 않은 값만 라벨로 표시
        val meta = listOf(game.version, game.platform, game.porterLabel)
            .filter { it.isNotBlank() }.joinToString(" · ")
        // If all three meta values are blank and the version is not beta, this Row is still
        // emitted but holds no content.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isBetaVersion(game.version)) {
                BetaBadge(Modifier.padding(end = 8.dp))
            }
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = Brand.Text)
            }
        }
        val nas = vm.nas
        // When vm.nas is null the state is null, even if nasStates holds an entry for this slug.
        val ns = if (nas != null) vm.nasStates[game.slug] else null
        // scan is non-null only in the Found state; Loading, Failed and an absent state all leave
        // it null.
        val scan = (ns as? NasState.Found)?.scan
        // NAS 스캔이 apk 를 잡으면 서버 파일 목록에서 apk 는 제외한다.
        // 스캔에 apk 가 없으면 서버 파일을 그대로 모두 보여 준다.
        val serverFiles = game.files.filter { f -> scan?.apk == null || !f.isApk }
        // 보여줄 파일·링크·스캔 결과가 없고, 로딩·실패 상태도 아닌 경우
        val noServer = serverFiles.isEmpty() && game.externalUrl == null && scan == null
        // Example: no files, no link and a null state show the empty message; the same data while
        // Loading shows only the spinner.
        val showNoServer =
            noServer && ns != NasState.Loading && ns !is NasState.Failed
        if (ns == NasState.Loading) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp)
                Text("NAS에서 파일을 확인하는 중…", style = MaterialTheme.typography.bodyMedium)
            }
        } else if (ns is NasState.Failed) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(ns.msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                // Retry rescans the same slug; the card redraws once nasStates changes for it.
                TextButton(onClick = { vm.scanNas(game.slug) }) { Text("다시 시도") }
            }
        } else if (ns is NasState.Found) {
            NasCard(vm, game, ns.scan)
        }
        // Without a scan the "파일" heading always appears, even with no rows (Loading or Failed).
        // With a scan, noServer is false, so the heading appears only if server files remain.
        if (serverFiles.isNotEmpty() || showNoServer || scan == null) {
            Text(
                if (scan != null) "서버에 올린 파일" else "파일",
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (showNoServer) {
            Text("아직 올라온 파일이 없어요", style = MaterialTheme.typography.bodyMedium)
        }
        serverFiles.forEach { f -> FileRow(vm, game, f) }
        game.externalUrl?.let { url ->
            if (serverFiles.isEmpty() && scan == null) {
                // 외부 링크가 유일한 액션 → primary
                Button(onClick = { vm.openLink(url) }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                    Icon(Icons.Default.Link, null)
                    Text("외부 링크로 열기", modifier = Modifier.padding(start = 8.dp))
                }
            } else {
                // Otherwise the link is a secondary outlined button at default height, below the
                // file rows or NAS card.
                OutlinedButton(onClick = { vm.openLink(url) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Link, null)
                    Text("외부 링크로 열기", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
