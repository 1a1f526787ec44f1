/*
 * Translates a console folder code such as "SFC" into an ES-DE subfolder name, a libretro platform
 * name or a RetroArch core id, using three fixed lookup tables. Every lookup uppercases the code
 * first, so "sfc" and "SFC" find the same entry. The tables cover different sets of codes: "PC88",
 * "PC98" and "SVM" appear only in ESDE, and CORES has the fewest entries. Callers must therefore
 * expect null from each lookup separately. folderName builds on esde and falls back to the code it
 * was given.
 */
package net.lorledor.portinglauncher

/**
 * 콘솔 폴더 코드(SFC, PS2...) → ES-DE/libretro 하위폴더명, 코어 매핑.
 */
object RomNames {
    // ES-DE(EmulationStation-DE) 하위폴더명
    private val ESDE = mapOf(
        "FC" to "nes", "FCD" to "fds", "SFC" to "snes", "N64" to "n64",
        "GC" to "gc", "WII" to "wii", "WIIU" to "wiiu", "GB" to "gb",
        "GBC" to "gbc", "GBA" to "gba", "NDS" to "nds", "3DS" to "n3ds",
        "PS" to "psx", "PS2" to "ps2", "PSP" to "psp", "3DO" to "3do",
        "SG" to "sg-1000", "MS" to "mastersystem", "MD" to "megadrive",
        "MCD" to "segacd", "32X" to "sega32x", "SS" to "saturn",
        "DC" to "dreamcast", "GG" to "gamegear", "PCE" to "pcengine",
        "PCECD" to "pcenginecd", "PCFX" to "pcfx", "NG" to "neogeo",
        "NGCD" to "neogeocd", "NGP" to "ngp", "NGPC" to "ngpc",
        "WS" to "wonderswan", "WSC" to "wonderswancolor", "DOS" to "dos",
        "AC" to "arcade", "MSX" to "msx", "MSX2" to "msx2",
        "PC88" to "pc88", "PC98" to "pc98", "SVM" to "scummvm",
    )

    // libretro 플랫폼명
    private val LIBRETRO = mapOf(
        "FC" to "Nintendo - Nintendo Entertainment System",
        "FCD" to "Nintendo - Family Computer Disk System",
        "SFC" to "Nintendo - Super Nintendo Entertainment System",
        "N64" to "Nintendo - Nintendo 64", "GC" to "Nintendo - GameCube",
        "WII" to "Nintendo - Wii", "WIIU" to "Nintendo - Wii U",
        "GB" to "Nintendo - Game Boy", "GBC" to "Nintendo - Game Boy Color",
        "GBA" to "Nintendo - Game Boy Advance", "NDS" to "Nintendo - Nintendo DS",
        "3DS" to "Nintendo - Nintendo 3DS", "PS" to "Sony - PlayStation",
        "3DO" to "The 3DO Company - 3DO", "PS2" to "Sony - PlayStation 2",
        "PSP" to "Sony - PlayStation Portable", "SG" to "Sega - SG-1000",
        "MS" to "Sega - Master System - Mark III", "MD" to "Sega - Mega Drive - Genesis",
        "MCD" to "Sega - Mega-CD - Sega CD", "32X" to "Sega - 32X",
        "SS" to "Sega - Saturn", "DC" to "Sega - Dreamcast",
        "GG" to "Sega - Game Gear", "PCE" to "NEC - PC Engine - TurboGrafx 16",
        "PCECD" to "NEC - PC Engine CD - TurboGrafx-CD", "PCFX" to "NEC - PC-FX",
        "NG" to "SNK - Neo Geo", "NGCD" to "SNK - Neo Geo CD",
        "NGP" to "SNK - Neo Geo Pocket", "NGPC" to "SNK - Neo Geo Pocket Color",
        "WS" to "Bandai - WonderSwan", "WSC" to "Bandai - WonderSwan Color",
        "DOS" to "DOS", "AC" to "MAME", "MSX" to "Microsoft - MSX",
        "MSX2" to "Microsoft - MSX2",
    )

    // RetroArch 코어
    private val CORES = mapOf(
        "FC" to "fceumm", "FCD" to "fceumm", "SFC" to "snes9x",
        "GB" to "gambatte", "GBC" to "gambatte", "GBA" to "mgba",
        "MD" to "genesis_plus_gx", "MS" to "genesis_plus_gx",
        "GG" to "genesis_plus_gx", "SG" to "genesis_plus_gx",
        "MCD" to "genesis_plus_gx", "PS" to "pcsx_rearmed",
        "PCE" to "mednafen_pce_fast", "PCECD" to "mednafen_pce_fast",
        "N64" to "mupen64plus_next", "AC" to "mame2003_plus",
        "NDS" to "melonds", "WS" to "mednafen_wswan",
        "WSC" to "mednafen_wswan", "NGP" to "mednafen_ngp",
        "NGPC" to "mednafen_ngp",
    )

    /**
     * Returns null for codes missing from ESDE; for example, "md" becomes "MD" and gives
     * "megadrive". folderName falls back to its argument in its original case, so
     * folderName("xyz", true) and folderName("sfc", false) both return the input unchanged.
     */
    fun esde(code: String): String? = ESDE[code.uppercase()]
    /**
     * Returns null for "PC88", "PC98" and "SVM". "AC" maps to "MAME" rather than to a
     * vendor-prefixed name.
     */
    fun libretro(code: String): String? = LIBRETRO[code.uppercase()]
    /**
     * Only 21 codes have a core, and several share one: "MD", "MS", "GG", "SG" and "MCD" all give
     * "genesis_plus_gx". Codes such as "PS2", "SS" or "DC" return null.
     */
    fun core(code: String): String? = CORES[code.uppercase()]

    /** 콘솔 코드 → 사용자 선호(esde)에 따른 폴더명 (매핑 없으면 코드 그대로) */
    fun folderName(code: String, esdeStyle: Boolean): String =
        if (esdeStyle) esde(code) ?: code else code
}
