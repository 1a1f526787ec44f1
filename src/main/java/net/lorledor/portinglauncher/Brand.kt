package net.lorledor.portinglauncher

import androidx.compose.ui.graphics.Color

/** 앱 색상 팔레트. */
object Brand {
    /**
     * Colors are 0xAARRGGBB. Every value here has alpha FF, so all are fully opaque.
     */
    val Bg = Color(0xFF17112B)          // 페이지 배경
    val Surface = Color(0xFF221A3D)     // 패널
    val SurfaceHigh = Color(0xFF2E2550) // 패널 위 표면
    val Line = Color(0xFF3A3060)        // 구분선/테두리
    val Primary = Color(0xFF8B5CF6)     // 주 강조색
    val PrimarySoft = Color(0xFFA78BFA) // 보조 강조색
    val Lime = Color(0xFFC6F36B)        // 액센트
    val Muted = Color(0xFFB9B0D6)       // 뮤트 캡션
    val Label = Color(0xFF9C92C4)       // 레이블
    val Text = Color(0xFFF3F0FF)        // 제목 / 본문
}
