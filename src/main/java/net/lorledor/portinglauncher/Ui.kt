/*
 * Holds shared look-and-feel pieces for the Compose screens: a glass card modifier, a composition
 * local for the tab bar's bottom inset, white checkbox colours for dark backgrounds, tab icons, a
 * member avatar and a beta badge. The avatar is the one piece with behaviour. It loads a bitmap
 * for the member's avatar URL through the view model and shows an initial until one is loaded.
 */
package net.lorledor.portinglauncher

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 글래스 카드: 반투명 흰 그라디언트 + 얇은 흰 테두리. */
fun Modifier.glass(shape: Shape): Modifier = this
    .clip(shape)
    .background(
        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.10f), Color.White.copy(alpha = 0.04f))),
        shape,
    )
    .border(1.dp, Color.White.copy(alpha = 0.14f), shape)

/** 목록 화면 하단 탭 바가 차지하는 여백 — 탭 본문이 그 위까지 스크롤되게. */
val barInsets = compositionLocalOf { PaddingValues(0.dp) }

/** 어두운 배경 위 흰 체크박스. */
val whiteCheck: CheckboxColors = CheckboxColors(
    checkedCheckmarkColor = Brand.Bg,
    uncheckedCheckmarkColor = Color.Transparent,
    checkedBoxColor = Color.White,
    uncheckedBoxColor = Color.Transparent,
    disabledCheckedBoxColor = Color.White.copy(alpha = 0.38f),
    disabledUncheckedBoxColor = Color.Transparent,
    disabledIndeterminateBoxColor = Color.White.copy(alpha = 0.38f),
    checkedBorderColor = Color.White,
    uncheckedBorderColor = Color.White,
    disabledBorderColor = Color.White.copy(alpha = 0.38f),
    disabledUncheckedBorderColor = Color.White.copy(alpha = 0.38f),
    disabledIndeterminateBorderColor = Color.White.copy(alpha = 0.38f),
)

/**
 * These icons are named by tab rather than by picture, so changing a tab's icon needs an edit only
 * here.
 */
val TabPorts: ImageVector = Icons.Filled.PlayArrow
val TabApps: ImageVector = Icons.AutoMirrored.Filled.List
val TabRoms: ImageVector = Icons.Filled.Star
val TabKit: ImageVector = Icons.Filled.Build

/** 회원 아바타 — 이미지가 없으면 이름 첫 글자. */
@Composable
fun AvatarCircle(vm: MainViewModel, size: Dp) {
    val m = vm.member
    val url = m?.avatar
    // remember is keyed on url, so a new avatar URL resets bmp to null. The initial then shows
    // until the new image loads, instead of the old picture.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    // Loads through vm.thumb each time url changes. A null url loads nothing and keeps the
    // initial.
    LaunchedEffect(url) { if (url != null) bmp = vm.thumb(url) }
    Box(
        Modifier.size(size).clip(CircleShape).background(Brand.Primary),
        contentAlignment = Alignment.Center,
    ) {
        val b = bmp
        if (b != null) {
            // ContentScale.Crop fills the whole circle, keeping the image's aspect ratio and
            // cutting off the overflow.
            Image(b.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Shows the first character of the name. A null member or name shows "?", but an empty
            // name shows nothing. The font size is 45% of the circle, so 56dp gives 25.2sp with a
            // 28sp line height.
            Text(
                m?.name?.take(1) ?: "?",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.45f).sp,
                lineHeight = (size.value * 0.5f).sp,
            )
        }
    }
}

/** 작은 "BETA" 알약. */
@Composable
fun BetaBadge(modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) rounds by 50 percent of the smaller side, which gives a pill. clip
    // comes before background and padding, so the lime fill takes that shape and the text sits
    // inside the padding.
    Text(
        "BETA",
        color = Color(0xFF1B2600),
        fontSize = 10.sp,
        fontWeight = FontWeight.Black,
        lineHeight = 12.sp,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Brand.Lime)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
