/*
 * Renders the bug-report tab and turns picked photos or videos into preview metadata for it. Form
 * state lives in vm.report, and the chips, game picker, text fields and checkbox write to it
 * directly while they are drawn. Picker results go to vm.addReportMedia. loadBugReportMedia checks
 * type and size through sizeOf and queryString, then reads a duration and a thumbnail, and returns
 * a BugReportLoad holding either the media or a reason. Sending is started through vm.sendReport,
 * and while vm.reportSending is true the button is disabled and vm.reportProgress is shown.
 */
package net.lorledor.portinglauncher

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.PaddingValues

/** 버그 리포트 첨부·입력 한도. 폼이 검증에 사용. */
const val BUG_REPORT_MAX_FILES = 4
/**
 * Size limit for a single video, in bytes: 300 MiB is 314,572,800.
 */
const val BUG_REPORT_MAX_VIDEO = 300L * 1024 * 1024
/**
 * Size limit for a single image, in bytes: 10 MiB is 10,485,760.
 */
const val BUG_REPORT_MAX_IMAGE = 10L * 1024 * 1024
/**
 * Limit on the combined size of all attachments, in bytes (400 MiB).
 */
const val BUG_REPORT_MAX_TOTAL = 400L * 1024 * 1024
/**
 * Character limits for the title and body, enforced by the text fields' onValueChange in
 * ReportTab.
 */
const val BUG_REPORT_MAX_TITLE = 120
const val BUG_REPORT_MAX_BODY = 5000

/**
 * Reads the first column of the first row as a string. It returns null if the cursor is null or
 * empty, if the value is SQL NULL, or if the query throws.
 */
private fun queryString(resolver: ContentResolver, uri: Uri, column: String): String? = try {
    resolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
        if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
    }
} catch (_: Exception) { null }

/** 파일 크기. 쿼리로 얻지 못하면 openAssetFileDescriptor의 길이로 보강. */
private fun sizeOf(resolver: ContentResolver, uri: Uri): Long {
    // The query path gives -1 for a missing cursor, no row, a NULL size or any exception.
    val fromQuery = try {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
        } ?: -1L
    } catch (_: Exception) { -1L }
    // Only a positive size is trusted, so a reported 0 also falls through to the descriptor
    // length.
    if (fromQuery > 0) return fromQuery
    return try {
        // AssetFileDescriptor reports an unknown length as -1, so the caller can get -1 or 0 here
        // and treats both as unreadable.
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    } catch (_: Exception) { -1L }
}

/** picker에서 받은 미디어를 검증·프리뷰용 메타데이터로 적재. 한도 위반 등 사유를 함께 돌려준다. */
fun loadBugReportMedia(resolver: ContentResolver, uri: Uri, mimeOverride: String? = null): BugReportLoad {
    // mimeOverride takes priority. A null getType becomes empty, matches neither prefix below and
    // is rejected.
    val mime = mimeOverride ?: resolver.getType(uri).orEmpty()
    val isVideo = mime.startsWith("video/")
    val isImage = mime.startsWith("image/")
    if (!isVideo && !isImage) return BugReportLoad(null, "사진이나 영상만 올릴 수 있어요")

    val size = sizeOf(resolver, uri)
    // A size that cannot be read rejects the file before any decoding is attempted.
    if (size <= 0) return BugReportLoad(null, "파일을 읽을 수 없어요")
    // 한도를 넘는 영상은 오류 대신 크기만 돌려준다.
    if (isVideo && size > BUG_REPORT_MAX_VIDEO) return BugReportLoad(null, null, size)
    // Unlike videos, an oversized image gets an error message. For comparison, a 350 MiB video
    // returns BugReportLoad(null, null, 367001600).
    if (isImage && size > BUG_REPORT_MAX_IMAGE) return BugReportLoad(null, "사진은 10MB 까지만 올릴 수 있어요")

    // A null or blank display name falls back to "video" or "image".
    val name = queryString(resolver, uri, OpenableColumns.DISPLAY_NAME)
        ?.takeIf { it.isNotBlank() } ?: if (isVideo) "video" else "image"

    // duration and thumb keep 0 and null if extraction fails. Failures are swallowed so the media
    // is still returned.
    var duration = 0L
    var thumb: Bitmap? = null
    if (isVideo) {
        try {
            // The retriever is released in the finally block even if setDataSource or extraction
            // throws.
            val mmr = MediaMetadataRetriever()
            try {
                // If no descriptor can be opened, nothing is extracted. use closes the descriptor
                // once extraction finishes.
                resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    mmr.setDataSource(pfd.fileDescriptor)
                    duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                    // Takes a frame at time 0 as the tile thumbnail.
                    thumb = mmr.getFrameAtTime(0)
                }
            } finally {
                mmr.release()
            }
        } catch (_: Exception) {
        }
    } else {
        try {
            // 샘플링 다운스케일 — 큰 원본을 풀해상도로 올리지 않고 썸네일만.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            // The loop doubles the sample until the long edge is at most 480. Example: for
            // 4000×3000, 4000/8 is 500, which is still over 480, so the sample becomes 16 and the
            // decode is about 250×187.
            while (longEdge / sample > 480) sample *= 2
            // The stream is opened a second time because the bounds pass consumed the first one.
            resolver.openInputStream(uri)?.use {
                thumb = BitmapFactory.decodeStream(
                    it, null, BitmapFactory.Options().apply { inSampleSize = sample }
                )
            }
        } catch (_: Exception) {
        }
    }

    // The thumbnail may be null here. MediaTile then shows only its background colour.
    return BugReportLoad(BugReportMedia(uri, name, mime, size, isVideo, duration, thumb), null)
}

/** ms → "m:ss". */
private fun durationText(durationMs: Long): String {
    // Negative input is clamped to 0 and minutes do not roll into hours. For example, 125,400 ms
    // gives "2:05" and 3,725,000 ms gives "62:05".
    val totalSec = (durationMs / 1000).coerceAtLeast(0)
    return "${totalSec / 60}:${(totalSec % 60).toString().padStart(2, '0')}"
}

/**
 * Shared by the text fields and the game picker so their corners match.
 */
private val FieldShape = RoundedCornerShape(16.dp)

@Composable
private fun reportFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Brand.Text,
    unfocusedTextColor = Brand.Text,
    focusedContainerColor = Color.White.copy(alpha = 0.08f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.07f),
    cursorColor = Brand.PrimarySoft,
    focusedBorderColor = Brand.PrimarySoft,
    unfocusedBorderColor = Color.White.copy(alpha = 0.14f),
    focusedPlaceholderColor = Brand.Label,
    unfocusedPlaceholderColor = Brand.Label,
)

/** 리포트 섹션 카드 — 글래스 블록. */
@Composable
private fun ReportCard(title: String, content: @Composable () -> Unit) {
    // Padding before glass acts as the gap between cards. Padding after glass insets the content
    // inside the glass block.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .glass(RoundedCornerShape(24.dp))
            .padding(14.dp)
    ) {
        Text(
            text = title,
            color = Brand.Muted,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        content()
    }
}

/** 분류 칩 — 미선택은 글래스 pill, 선택은 보라 그라디언트. */
@Composable
internal fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes three things: the gradient, the border alpha and the label colour.
    val bg = if (selected) {
        Brush.verticalGradient(listOf(Color(0xFFA78BFA), Color(0xFF7C3AED)))
    } else {
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.09f), Color.White.copy(alpha = 0.05f))
        )
    }
    // RoundedCornerShape(50) means 50 percent corners, which makes a full pill. clip comes before
    // clickable so the ripple stays inside the pill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg, shape = RoundedCornerShape(50))
            .border(
                1.dp,
                Color.White.copy(alpha = if (selected) 0.35f else 0.20f),
                RoundedCornerShape(50),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFFD6CFF5),
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            lineHeight = 16.sp,
        )
    }
}

/** 대상 게임 선택 pill + 드롭다운. */
@Composable
private fun GamePicker(vm: MainViewModel, form: BugReportForm, appMode: Boolean) {
    // open is local to this composable and only controls whether the dropdown is shown.
    var open by remember { mutableStateOf(false) }
    // If form.gameSlug matches no game in vm.games, current is null and the placeholder is shown.
    val current = vm.games.firstOrNull { it.slug == form.gameSlug }
    Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(FieldShape)
                .background(Color.White.copy(alpha = 0.07f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), FieldShape)
                .clickable { open = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = current?.title ?: if (appMode) "대상 앱 (선택 안 함)" else "게임 선택 (선택 안 함)",
                color = if (current != null) Brand.Text else Brand.Label,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text("▾", color = Brand.Muted, fontSize = 16.sp)
        }
        // Every item clears open after writing form.gameSlug, so a choice also closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // This item clears the slug, which returns the pill to its placeholder.
            DropdownMenuItem(
                text = { Text("선택 안 함") },
                onClick = { form.gameSlug = null; open = false },
            )
            vm.games.forEach { g ->
                DropdownMenuItem(
                    text = gamePickerTitleLambda(g),
                    onClick = { form.gameSlug = g.slug; open = false },
                )
            }
        }
    }
}

/** 첨부 썸네일 타일 — 영상이면 길이 뱃지, 우상단 ×. */
@Composable
internal fun MediaTile(media: BugReportMedia, onRemove: () -> Unit) {
    // thumb은 null일 수 있어(디코딩 실패) smart-cast를 위해 로컬 val로 받는다.
    val thumb = media.thumb
    // Fixed 80 dp square. The Primary-tinted background is what shows when there is no thumbnail.
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.Primary.copy(alpha = 0.35f)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (thumb != null) {
            // Crop fills the square, cutting off whichever edge overflows.
            Image(
                bitmap = thumb.asImageBitmap(),
                contentDescription = media.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (media.isVideo) {
            // The badge uses durationText, so a video whose duration could not be read shows "▶
            // 0:00".
            Text(
                text = "▶ " + durationText(media.durationMs),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
        // Remove button in the top-right corner, drawn last so it sits above the image and badge.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color(0xCC000000))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** "+ 추가" 타일 — 누르면 미디어 피커. */
@Composable
internal fun AddTile(onClick: () -> Unit) {
    // The colour is captured before drawBehind so the draw lambda uses a plain value.
    val dash = Brand.Label
    Column(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .clickable(onClick = onClick)
            // 점선 테두리.
            .drawBehind {
                // The dashed border is drawn behind the content. Dash and gap lengths are 10 and 8
                // pixels, not dp, so they do not scale with density.
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                    ),
                )
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("+", color = Brand.Muted, fontSize = 24.sp)
        Text("추가", color = Brand.Muted, fontSize = 12.sp)
    }
}

/** 버그 리포트 탭: 분류·게임 → 내용 → 미디어 → 기기 정보 → 전송. */
@Composable
fun ReportTab(vm: MainViewModel) {
    // form and sending are read on each recomposition, so edits and send state show up
    // immediately.
    val form = vm.report
    val sending = vm.reportSending
    val scroll = rememberScrollState()
    // Free attachment slots. For example, 3 attached gives 1, so the single picker is used.
    val remaining = BUG_REPORT_MAX_FILES - form.media.size

    // 여러 장 선택 피커.
    val multiPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = BUG_REPORT_MAX_FILES)
    ) { uris -> vm.addReportMedia(uris) }
    // 한 장 선택 피커.
    val singlePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) vm.addReportMedia(listOf(uri)) }
    // 남은 자리가 2장 이상이면 다중 피커, 그보다 적으면 단일 피커.
    fun openPicker() {
        // Both pickers are launched with the same request, which allows images and videos
        // together.
        val req = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        if (remaining >= 2) multiPicker.launch(req) else singlePicker.launch(req)
    }

    // Bar insets are applied as padding inside the scrolling column, so the content can scroll out
    // from under the bars.
    val insets: PaddingValues = barInsets.current

    // imePadding: 키보드가 열리면 스크롤 영역을 그만큼 줄여 본문 필드가 가려지지 않게 한다.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .imePadding()
            .padding(horizontal = 16.dp)
            .padding(top = insets.calculateTopPadding(), bottom = insets.calculateBottomPadding())
    ) {
        Text(
            text = "버그 제보",
            color = Brand.Text,
            fontWeight = FontWeight.Black,
            fontSize = 26.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            text = "게임이나 런처를 쓰다 불편했던 점을 알려 주세요.",
            color = Brand.Muted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )

        ReportCard(title = "어디서 생겼나요") {
            // The category chips come from reportTabCategoryLambda, which receives the form.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = reportTabCategoryLambda(form),
            )

            if (form.needsGamePick) {
                // appMode is true when the Game category is not selected, which switches the
                // picker to app wording.
                GamePicker(vm, form, appMode = BugReportCategory.Game !in form.categories)
            }

            // ROM 분류를 골랐을 때만 ROM 이름 입력란을 보인다.
            if (BugReportCategory.Rom in form.categories) {
                OutlinedTextField(
                    value = form.romName,
                    onValueChange = { if (it.length <= 200) form.romName = it },
                    placeholder = { Text("적용된 요청 리스트 이름") },
                    singleLine = true,
                    shape = FieldShape,
                    colors = reportFieldColors(),
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        }

        ReportCard(title = "내용") {
            OutlinedTextField(
                value = form.title,
                onValueChange = { if (it.length <= BUG_REPORT_MAX_TITLE) form.title = it },
                placeholder = { Text("제목") },
                singleLine = true,
                shape = FieldShape,
                colors = reportFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = form.body,
                onValueChange = { if (it.length <= BUG_REPORT_MAX_BODY) form.body = it },
                placeholder = { Text("무슨 일이 있었는지, 어떻게 재현되는지 알려 주세요.") },
                minLines = 5,
                shape = FieldShape,
                colors = reportFieldColors(),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            )
        }

        ReportCard(title = "사진·영상 (선택)") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = reportTabMediaLambda(form, vm, remaining) { openPicker() },
            )
            Text(
                text = "최대 ${BUG_REPORT_MAX_FILES}개 · 사진 10MB, 영상 300MB까지(넘으면 압축)",
                color = Brand.Label,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clickable { form.includeDevice = !form.includeDevice },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = form.includeDevice,
                onCheckedChange = { form.includeDevice = it },
                colors = whiteCheck,
            )
            Text(
                text = "기기 정보 같이 보내기 (기종·안드로이드 버전·런처 버전)",
                color = Brand.Muted,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }

        // The progress bar exists only while sending. Its lambda reads vm.reportProgress so the
        // bar follows updates.
        if (sending) {
            // 전송 진행률 표시.
            LinearProgressIndicator(
                progress = { vm.reportProgress },
                color = Brand.Lime,
                trackColor = Brand.Line,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        Button(
            onClick = { vm.sendReport() },
            enabled = !sending,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Brand.Lime,
                contentColor = Color(0xFF1B2600),
                disabledContainerColor = Brand.Lime.copy(alpha = 0.45f),
                disabledContentColor = Color(0xFF1B2600),
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .height(54.dp),
        ) {
            Text(
                if (sending) "보내는 중… ${(vm.reportProgress * 100).toInt()}%" else "제보 보내기",
                fontWeight = FontWeight.Black,
                fontSize = 17.sp,
            )
        }
        // Bottom space so the button is not flush with the end of the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}
