/*
 * Maps console folder names to a pixel-art sprite key and a logo drawable, draws those sprites,
 * and picks a background colour per company. Folder names are upper-cased before lookup, so any
 * letter case matches. PixelIcon reads a character grid from SPRITES and colours each cell through
 * PIXEL_PALETTE; platformSprite only returns keys that exist in SPRITES, with "pad" as its
 * default. platformLogo returns null for unlisted folders rather than falling back. companyColor
 * matches company names exactly, with no case folding, and returns a neutral colour for anything
 * else.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.min

/**
 * Characters that are not keys here, such as '.', have no colour, so PixelIcon skips them and that
 * cell stays transparent. A sprite can only use the six letters listed, and adding a colour means
 * adding a key here.
 */
private val PIXEL_PALETTE = mapOf(
    'K' to Color(0xFF2B2440),
    'B' to Color(0xFFECE8F6),
    'S' to Color(0xFF7FB08A),
    'W' to Color(0xFFFFFFFF),
    'A' to Color(0xFFFF6B6B),
    'D' to Color(0xFFB8C2D6),
)

/** 16x16 픽셀아트 원본 — platformSprite()가 고르는 스프라이트이고 PixelIcon이 그린다. */
private val SPRITES = mapOf(
    "handheld" to listOf(
        "................","..KKKKKKKKKKKK..","..KBBBBBBBBBBK..","..KBKKKKKKKKBK..",
        "..KBKSSSSSSKBK..","..KBKSWSSSSKBK..","..KBKSSSSSSKBK..","..KBKKKKKKKKBK..",
        "..KBBBBBBBBBBK..","..KBBKBBBBBBBK..","..KBKKKBBBBAAK..","..KBBKBBBBAABK..",
        "..KBBBBBBBBBBK..","..KBBBBBKBKBBK..","...KKKKKKKKKK...","................",
    ),
    "wide" to listOf(
        "................","................","................","..KKKKKKKKKKKK..",
        ".KBBKKKKKKKKBBK.","KBBBKSSSSSSKBBBK","KBKBKSWSSSSKBBAK","KKKKKSSSSSSKBABK",
        "KBKBKSSSSSSKBBBK","KBBBKKKKKKKKBBBK",".KBBBBBBBBBBBBK.","..KKKKKKKKKKKK..",
        "................","................","................","................",
    ),
    "dual" to listOf(
        "................","...KKKKKKKKKK...","...KBBBBBBBBK...","...KBKKKKKKBK...",
        "...KBKSWSSKBK...","...KBKSSSSKBK...","...KBKKKKKKBK...","..KKKKKKKKKKKK..",
        "..KBBBBBBBBBBK..","..KBKBKKKKBBBK..","..KKKKKSSKBBAK..","..KBKBKSSKBABK..",
        "..KBBBKKKKBBBK..","..KBBBBBBBBBBK..","..KKKKKKKKKKKK..","................",
    ),
    "cart" to listOf(
        "................","................",".....KKKKKK.....",".....KAAAAK.....",
        ".....KAWAAK.....","..KKKKKKKKKKKK..",".KBBBBBBBBBBBBK.",".KBBBBBBBBBBBBK.",
        ".KBAKBBBBBBKBBK.",".KBBBBBBBBBBBBK.",".KKKKKKKKKKKKKK.","................",
        "...KKKKKKKKKK...","...KBKBBBBAAK...","...KKKKKKKKKK...","................",
    ),
    "disc" to listOf(
        "................","................",".KKKKKKKKKKKKKK.",".KBBBBBBBBBBBBK.",
        ".KBBBKKKKKBBBBK.",".KBBKDDDDDKBBBK.",".KBKDDWDDDDKBBK.",".KBKDWKKDDDKBBK.",
        ".KBKDDKKDDDKBBK.",".KBBKDDDDDKBBBK.",".KBBBKKKKKBBAAK.",".KBBBBBBBBBBBBK.",
        ".KKKKKKKKKKKKKK.","................","................","................",
    ),
    "computer" to listOf(
        "................","................","................","................",
        "KKKKKKKKKKKKKKKK","KBBBBBBBBBBBAABK","KBKBKBKBKBKBKBBK","KBBBBBBBBBBBBBBK",
        "KBBKBKBKBKBKBKBK","KBBBBBBBBBBBBBBK","KBBBKKKKKKKKBBBK","KBBBBBBBBBBBBBBK",
        "KKKKKKKKKKKKKKKK","................","................","................",
    ),
    "arcade" to listOf(
        "...KKKKKKKKKK...","...KAAAAAAAAK...","...KKKKKKKKKK...","...KBKKKKKKBK...",
        "...KBKSSSSKBK...","...KBKSWSSKBK...","...KBKSSSSKBK...","...KBKKKKKKBK...",
        "..KKKKKKKKKKKK..","..KBBKBBBAWABK..","..KKKKKKKKKKKK..","...KBBBBBBBBK...",
        "...KBBBKKBBBK...","...KBBBBBBBBK...","...KBBBBBBBBK...","...KKKKKKKKKK...",
    ),
    "pad" to listOf(
        "................","................","................","................",
        "..KKKKK..KKKKK..",".KBBBBBKKBBBBBK.","KBBKBBBBBBBBABBK","KBKKKBBBBBBABABK",
        "KBBKBBBBBBBBABBK","KBBBBBBKKBBBBBBK","KBBBBBK..KBBBBBK",".KKKKK....KKKKK.",
        "................","................","................","................",
    ),
)

/** 게임콘솔 폴더명 → 픽셀아트 스프라이트 키. */
fun platformSprite(folder: String): String = when (folder.uppercase()) {
    "SFC", "SNES" -> "cart"
    "FC", "NES" -> "cart"
    "MD", "GEN" -> "cart"
    "SMS" -> "cart"
    "GG" -> "wide"
    "GB" -> "handheld"
    "GBC" -> "handheld"
    "GBA" -> "wide"
    "PS", "PSX", "PS1" -> "disc"
    "PS2" -> "disc"
    "PS3" -> "disc"
    "PSP", "PSV", "VITA" -> "wide"
    "N64" -> "cart"
    "GC", "NGC", "WII" -> "disc"
    "NDS", "DS" -> "dual"
    "3DS" -> "dual"
    "NGP" -> "handheld"
    "NGPC" -> "handheld"
    "WS" -> "handheld"
    "WSC" -> "handheld"
    "MSX", "MSX2" -> "computer"
    "TG16", "PCE" -> "cart"
    "PCE-CD" -> "disc"
    "PCFX" -> "disc"
    "PCECD" -> "disc"
    "32X" -> "cart"
    "DC" -> "disc"
    "SG", "SG1000" -> "cart"
    "MCD", "SCD" -> "disc"
    "SS" -> "disc"
    "NG", "NEOGEO", "MVS" -> "cart"
    "NGCD" -> "disc"
    "MAME", "FBA", "ARCADE" -> "arcade"
    else -> "pad"
}

/** 16x16 픽셀아트를 비율을 유지한 채 영역 가운데에 그린다. */
@Composable
fun PixelIcon(sprite: String, modifier: Modifier = Modifier) {
    // An unknown sprite key falls back to the "pad" grid, so a typo still draws an icon. getValue
    // would throw only if "pad" were removed from SPRITES.
    val grid = SPRITES[sprite] ?: SPRITES.getValue("pad")
    // The canvas takes its size from the modifier, and the lambda re-runs on every draw, so cell
    // size follows the current layout.
    Canvas(modifier = modifier) {
        // The shorter side sets the cell size so that all 16 cells fit both ways. For example, a
        // 100x64 area gives cell = 64 / 16 = 4.
        val cell = min(size.width, size.height) / 16f
        // Centres the 16-cell square along the longer axis. For 100x64 with cell 4, ox = (100 -
        // 64) / 2 = 18 and oy = (64 - 64) / 2 = 0. If the area is zero-sized, cell is 0 and
        // nothing visible is drawn.
        val ox = (size.width - cell * 16) / 2f
        val oy = (size.height - cell * 16) / 2f
        // The list index is the row (y) and the string index is the column (x). Centring assumes
        // 16 rows of 16 characters, so a longer row or an extra row would draw outside the centred
        // square.
        grid.forEachIndexed { row, line ->
            line.forEachIndexed { col, ch ->
                val color = PIXEL_PALETTE[ch] ?: return@forEachIndexed
                // Cells are drawn row by row, left to right, so a later cell's 0.5-pixel overhang
                // is painted over by nothing after it. With cell 4, each rect is 4.5 pixels wide
                // and overlaps the next cell's first half pixel. The last column and last row
                // therefore reach 0.5 pixels past the centred square.
                drawRect(
                    color,
                    topLeft = Offset(ox + col * cell, oy + row * cell),
                    size = Size(cell + 0.5f, cell + 0.5f), // 타일 사이 틈 방지
                )
            }
        }
    }
}

/** 폴더명(대문자) → 로고 드로어블 리소스 id. */
private val PLATFORM_LOGOS: Map<String, Int> = mapOf(
    "FC" to R.drawable.logo_famicom, "NES" to R.drawable.logo_nes,
    "FCD" to R.drawable.logo_fds, "FDS" to R.drawable.logo_fds,
    "SFC" to R.drawable.logo_sfc, "SNES" to R.drawable.logo_snes,
    "N64" to R.drawable.logo_n64,
    "GC" to R.drawable.logo_gc, "NGC" to R.drawable.logo_gc,
    "WII" to R.drawable.logo_wii, "WIIU" to R.drawable.logo_wiiu,
    "SW" to R.drawable.logo_switch, "SWITCH" to R.drawable.logo_switch,
    "GB" to R.drawable.logo_gb, "GBC" to R.drawable.logo_gbc,
    "GBA" to R.drawable.logo_gba,
    "NDS" to R.drawable.logo_nds, "DS" to R.drawable.logo_nds, "3DS" to R.drawable.logo_n3ds,
    "PS1" to R.drawable.logo_psx, "PSX" to R.drawable.logo_psx, "PS" to R.drawable.logo_psx,
    "PS2" to R.drawable.logo_ps2, "PS3" to R.drawable.logo_ps3,
    "PSP" to R.drawable.logo_psp,
    "VITA" to R.drawable.logo_psvita, "PSV" to R.drawable.logo_psvita,
    "SG" to R.drawable.logo_sg_1000, "SG1000" to R.drawable.logo_sg_1000,
    "MS" to R.drawable.logo_mastersystem, "SMS" to R.drawable.logo_mastersystem,
    "MD" to R.drawable.logo_megadrive, "GEN" to R.drawable.logo_genesis,
    "MCD" to R.drawable.logo_megacd, "SCD" to R.drawable.logo_segacd,
    "32X" to R.drawable.logo_sega32x, "SS" to R.drawable.logo_saturn,
    "DC" to R.drawable.logo_dreamcast, "GG" to R.drawable.logo_gamegear,
    "PCE" to R.drawable.logo_pcengine, "TG16" to R.drawable.logo_tg16,
    "PCECD" to R.drawable.logo_pcenginecd, "PCE-CD" to R.drawable.logo_pcenginecd,
    "PCFX" to R.drawable.logo_pcfx,
    "PC88" to R.drawable.logo_pc88, "PC98" to R.drawable.logo_pc98,
    "NG" to R.drawable.logo_neogeo, "NEOGEO" to R.drawable.logo_neogeo,
    "MVS" to R.drawable.logo_neogeo, "NGCD" to R.drawable.logo_neogeocd,
    "NGP" to R.drawable.logo_ngp, "NGPC" to R.drawable.logo_ngpc,
    "WS" to R.drawable.logo_wonderswan, "WSC" to R.drawable.logo_wonderswancolor,
    "3DO" to R.drawable.logo_threedo,
    "WEB" to R.drawable.logo_web,
    "PC" to R.drawable.logo_windows, "WIN" to R.drawable.logo_windows,
    "DOS" to R.drawable.logo_dos,
    "SVM" to R.drawable.logo_scummvm,
    "MSX" to R.drawable.logo_msx, "MSX2" to R.drawable.logo_msx,
    "AC" to R.drawable.logo_arcade, "ARCADE" to R.drawable.logo_arcade,
    "MAME" to R.drawable.logo_arcade, "FBA" to R.drawable.logo_arcade,
    "AOS" to R.drawable.logo_android,
)

/** 폴더명 → 로고 리소스. 등록된 게 없으면 null. */
fun platformLogo(folder: String): Int? = PLATFORM_LOGOS[folder.uppercase()]

/** 제조사 → 배경색. 등록되지 않은 제조사는 중립색. */
fun companyColor(company: String): Color = when (company) {
    "\uB2CC\uD150\uB3C4" -> Color(0xFFB8423F)
    "\uC18C\uB2C8" -> Color(0xFF3D4C9A)
    "\uBC18\uB2E4\uC774" -> Color(0xFF6B4FA0)
    "\uC138\uAC00" -> Color(0xFF1F6DB5)
    "NEC" -> Color(0xFFC0712A)
    "SNK" -> Color(0xFF8A6A2E)
    "PC" -> Color(0xFF2F7A66)
    else -> Color(0xFF4A4560)
}
