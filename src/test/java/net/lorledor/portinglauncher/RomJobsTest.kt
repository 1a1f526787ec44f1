/*
 * Covers the ROM tab against the Stubs NAS: platform grouping and search, downloading file and
 * folder ROMs into external storage, the storage-permission round trip, destination naming, resume
 * and progress rules, moving ROMs between folder-naming schemes, and gamelist export for each
 * frontend. Tests seed files on the device with put(), compare them against the NAS copies from
 * nas(), and enter the tab through romsTab(), which sets storage access before sign-in. Export
 * checks go through export(), which clears vm.exportReport and waits for a new one.
 */
package net.lorledor.portinglauncher

import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The tall screen lets the platform and game rows lay out together.
 */
@Config(qualifiers = "w400dp-h2000dp")
class RomJobsTest : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()
    /**
     * Read on each access, so it follows the environment Robolectric sets for the running test.
     */
    private val sd: File get() = Environment.getExternalStorageDirectory()
    /**
     * Row identifiers passed to rowHas and tap: a single-file ROM and a folder ROM.
     */
    private val alpha = "rom:roms/SFC/Alpha Quest.sfc"
    private val big = "rom:roms/PS1/Big Game"

    /**
     * The NAS source copy in the stub's work directory, used as the expected bytes.
     */
    private fun nas(rel: String) = File(stubs.work, "nas/roms/$rel")
    /**
     * Creates missing parent folders, so a test can seed any device path.
     */
    private fun put(rel: String, bytes: ByteArray) = File(sd, rel).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Signs in, waits for the NAS config and opens the ROM tab. */
    private fun romsTab(access: Boolean = true): Pair<ActivityScenario<MainActivity>, MainViewModel> {
        // Access is set before sign-in, so the app sees the chosen permission state from the
        // start.
        access(access)
        val s = signIn(stubs)
        val vm = vm(s)
        // The tab is opened only after vm.dav is set, since ROM actions are expected to need it.
        compose.waitUntil(15_000) { vm.dav != null }
        click("에뮬롬")
        waitText("슈퍼 패미컴")
        return s to vm
    }

    private fun platform(folder: String) = compose.onNodeWithTag("platform:$folder").performClick()

    /**
     * exportReport is cleared first, so the wait below can only end on the report from this run.
     */
    private fun export(vm: MainViewModel, run: () -> Unit): ExportReport {
        vm.exportReport = null
        run()
        // Idling the main looper on each poll lets work posted there run and set the report.
        compose.waitUntil(20_000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); vm.exportReport != null }
        return vm.exportReport!!
    }

    @Test
    fun platformsByCompanyGamesTilesAndSearch() {
        romsTab()
        // Platforms are grouped by company, with a count per group.
        assertTrue(has("닌텐도") && has("소니") && has("2개"))
        // both platforms have a logo (an Image named after the platform)
        assertTrue(compose.onAllNodes(hasContentDescription("슈퍼 패미컴")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodes(hasContentDescription("플레이스테이션")).fetchSemanticsNodes().isNotEmpty())
        platform("SFC")
        waitText("Alpha Quest")
        // The SFC list holds only SFC games; Gamma Saga belongs to PS1.
        assertTrue(has("베타 레이서") && !has("감마 사가"))
        // The view toggle label switches between tile and list.
        click("타일")
        waitText("목록")
        assertTrue(rowHas(alpha, "받기"))
        click("← 기종")
        waitText("플레이스테이션")
        // Search spans all platforms and prefixes each hit with its platform name.
        type("검색", "saga")
        waitText("감마 사가")
        assertTrue(has("플레이스테이션 ·", substring = true) && !has("알파 퀘스트"))
    }

    @Test
    fun romListErrorShownThenReloaded() {
        val good = File(stubs.work, "roms.json").readText()
        // A lone "{" makes the ROM list unparseable, so the tab shows a server error.
        File(stubs.work, "roms.json").writeText("{")
        access(true)
        val vm = vm(signIn(stubs))
        click("에뮬롬")
        waitText("문제가 생겼어요 (server)")
        File(stubs.work, "roms.json").writeText(good)
        // Leaving for another tab and returning reloads the list, now from the restored file.
        click("키트")
        click("에뮬롬")
        waitText("슈퍼 패미컴")
        assertNull(vm.romError)
        assertFalse(vm.romsLoading)
    }

    @Test
    fun downloadFileAndFolderRomsThenDelete() {
        romsTab()
        platform("SFC")
        waitText("알파 퀘스트")
        tap(alpha, "받기")
        compose.waitUntil(20_000) { rowHas(alpha, "받음") }
        // The SFC file ROM lands under ROMs/snes with bytes identical to the NAS copy.
        assertArrayEquals(nas("SFC/Alpha Quest.sfc").readBytes(), File(sd, "ROMs/snes/Alpha Quest.sfc").readBytes())
        assertEquals("받았어요: ROMs/snes/Alpha Quest.sfc", lastToast())
        click("← 기종")
        platform("PS1")
        waitText("빅 게임")
        tap(big, "받기")
        // A folder ROM is done only when it shows as received with a delete action.
        compose.waitUntil(20_000) { rowHas(big, "받음") && rowHas(big, "삭제") }
        // Nested folders inside a folder ROM are recreated on the device.
        assertArrayEquals(nas("PS1/Big Game/tracks/Track 01.bin").readBytes(), File(sd, "ROMs/PS1/Big Game/tracks/Track 01.bin").readBytes())
        assertTrue(File(sd, "ROMs/PS1/Big Game/Big Game.cue").isFile)
        tap(big, "삭제")
        compose.waitUntil(10_000) { rowHas(big, "받기") }
        // Deleting removes the whole ROM folder.
        assertFalse(File(sd, "ROMs/PS1/Big Game").exists())
        assertEquals("지웠어요: 빅 게임", lastToast())
    }

    @Test
    fun withoutStorageAccessAsksThenDownloadsOnReturn() {
        // Without storage access, the download must first ask for permission.
        val (s, _) = romsTab(access = false)
        platform("SFC")
        waitText("알파 퀘스트")
        tap(alpha, "받기")
        waitText("파일 접근 권한이 필요해요")
        click("설정 열기")
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", nextStarted()?.action)
        // Access is granted while the app is away, and stepping back to RESUMED is expected to
        // continue the pending download.
        access(true)
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(20_000) { rowHas(alpha, "받음") }
        assertTrue(File(sd, "ROMs/snes/Alpha Quest.sfc").isFile)
    }

    @Test
    fun romDestNamesResumeAndProgressRules() {
        val (_, vm) = romsTab()
        val sfc = vm.roms.first { it.folder == "SFC" }
        val ps1 = vm.roms.first { it.folder == "PS1" }
        val a = sfc.games.first { it.titleEn == "Alpha Quest" }
        // The boolean picks the naming scheme: true gives the snes folder, false keeps SFC.
        assertEquals(File(sd, "ROMs/snes/Alpha Quest.sfc"), vm.romDest(sfc, a, true))
        assertEquals(File(sd, "ROMs/SFC/Alpha Quest.sfc"), vm.romDest(sfc, a, false))
        // PS1 keeps its folder name under either scheme.
        assertEquals(File(sd, "ROMs/PS1/Gamma Saga.bin"), vm.romDest(ps1, ps1.games[0], true))
        assertEquals("snes", RomNames.folderName("sfc", true))
        assertEquals("SFC", RomNames.folderName("SFC", false))
        // Paths with "..", a segment containing "/", or no segments give no destination.
        for (bad in listOf(a.copy(path = listOf("roms", "..")), a.copy(path = listOf("x/y")), a.copy(path = emptyList())))
            assertNull(vm.romDest(sfc, bad))
        assertNull(vm.romDest(sfc.copy(folder = ".."), a))
        // Downloading a path that resolves to no destination only shows a toast.
        vm.romDownload(sfc, a.copy(path = listOf("roms", "..")))
        compose.waitForIdle()
        assertEquals("안전하지 않은 경로라 받지 않았어요", lastToast())
        // a .part is continued from its length (its bytes are kept), not fetched again
        val src = nas("SFC/Alpha Quest.sfc").readBytes()
        // A 1000-byte .part of X's stands in place; after the fetch, those bytes stay and the rest
        // comes from the source, proving a resume from offset 1000.
        put("ROMs/snes/Alpha Quest.sfc.part", ByteArray(1000) { 'X'.code.toByte() })
        // a folder file already complete at its size is skipped
        val cue = put("ROMs/PS1/Big Game/Big Game.cue", ByteArray(nas("PS1/Big Game/Big Game.cue").length().toInt()))
        val g = ps1.games.first { it.kind == "folder" }
        // fetchRom runs on a worker thread and is joined, so both fetches finish before the
        // checks.
        kotlin.concurrent.thread {
            vm.fetchRom(vm.dav!!, sfc, a, "a")
            vm.fetchRom(vm.dav!!, ps1, g, vm.romKey(g))
        }.join()
        val got = File(sd, "ROMs/snes/Alpha Quest.sfc").readBytes()
        assertEquals(src.size, got.size)
        assertTrue(got.take(1000).all { it == 'X'.code.toByte() } && got.drop(1000) == src.drop(1000).toList())
        assertFalse(File(sd, "ROMs/snes/Alpha Quest.sfc.part").exists())
        assertTrue(cue.readBytes().all { it == 0.toByte() })
        assertTrue(File(sd, "ROMs/PS1/Big Game/tracks/Track 01.bin").isFile)
        // Compares every progress field except done, which is copied from the actual value.
        assertEquals(NasProgress("Track 01.bin", 2, 2, 0, g.size).copy(done = vm.romProgress[vm.romKey(g)]!!.done), vm.romProgress[vm.romKey(g)])
        assertEquals(1, vm.romProgress["a"]!!.count)
        assertTrue(vm.romDownloaded(ps1, g))
    }

    @Test
    fun otherNamingCountedAndTidyKeepsExistingTarget() {
        // The frontend is set to none before sign-in, so ROMs in ROMs/SFC count as placed.
        prefs.frontend = "none"
        val alphaB = nas("SFC/Alpha Quest.sfc").readBytes()
        val betaB = nas("SFC/Beta Racer.sfc").readBytes()
        put("ROMs/SFC/Alpha Quest.sfc", alphaB)
        put("ROMs/SFC/Beta Racer.sfc", betaB)
        // A different file already at the target name, which tidying must not overwrite.
        val mine = put("ROMs/snes/Beta Racer.sfc", ByteArray(betaB.size) { 7 })
        put("ROMs/PS1/Gamma Saga.bin", nas("PS1/Gamma Saga.bin").readBytes())
        val (_, vm) = romsTab()
        waitText("받은 롬 3개")
        click("설정")
        click("ES-DE")
        click("에뮬롬")
        // After switching to ES-DE, the two SFC ROMs count as misplaced toward ROMs/snes.
        waitText("ROMs/SFC → ROMs/snes : 2개")
        assertTrue(has("받은 롬 3개"))
        // PS1 has no ES-DE name: never counted as misplaced
        assertEquals(listOf("SFC"), vm.romMisplaced(vm.roms, true).map { it.from })
        click("폴더 정리")
        // Alpha moves; Beta stays because its target already exists.
        waitText("롬 1개를 옮겼어요 (이미 있거나 옮기지 못한 1개는 그대로 뒀어요)")
        assertArrayEquals(alphaB, File(sd, "ROMs/snes/Alpha Quest.sfc").readBytes())
        assertTrue(mine.readBytes().all { it == 7.toByte() })
        assertArrayEquals(betaB, File(sd, "ROMs/SFC/Beta Racer.sfc").readBytes())
        assertTrue(File(sd, "ROMs/PS1/Gamma Saga.bin").isFile)
    }

    @Test
    fun exportEsdeGamelistThroughThePanel() {
        put("ROMs/snes/Alpha Quest.sfc", nas("SFC/Alpha Quest.sfc").readBytes())
        put("ROMs/snes/Beta Racer.sfc", nas("SFC/Beta Racer.sfc").readBytes())
        // The existing gamelist has an old name for Alpha and an unrelated entry that must
        // survive.
        val xml = put("ES-DE/gamelists/snes/gamelist.xml", ("<gameList><game><path>./Alpha Quest.sfc</path><name>옛 이름</name></game>" +
            "<game><path>./Other.sfc</path><name>Other</name></game></gameList>").toByteArray())
        val (_, vm) = romsTab()
        click("목록 내보내기")
        click("내보내기")
        waitText("내보내기 완료")
        assertTrue(has("게임 2개 · 커버 1개"))
        // Beta is added as new and Alpha's name is updated.
        assertTrue(has("${xml.path} (새로 1개, 이름 갱신 1개)"))
        assertTrue(vm.exportStatus.startsWith("2/2 · ") && vm.exportFraction == 1f)
        val text = xml.readText()
        assertTrue(text.contains("알파 퀘스트") && text.contains("베타 레이서") && text.contains("Other") && !text.contains("옛 이름"))
        assertTrue(File(sd, "ES-DE/downloaded_media/snes/covers/Alpha Quest.png").isFile)
        click("확인")
        click("내보내기")
        waitText("내보내기 완료")
        // A second run adds no covers or entries, because everything is already current.
        assertTrue(has("게임 2개 · 커버 0개") && has("${xml.path} (새로 0개, 이름 갱신 0개)"))
    }

    @Test
    fun exportPegasusRetroArchAndMigrateRules() {
        prefs.frontend = "pegasus"
        put("ROMs/SFC/Alpha Quest.sfc", nas("SFC/Alpha Quest.sfc").readBytes())
        put("ROMs/PS1/Gamma Saga.bin", nas("PS1/Gamma Saga.bin").readBytes())
        // A user's own metadata file in PS1 must not be overwritten.
        val user = put("ROMs/PS1/metadata.pegasus.txt", "# mine\n".toByteArray())
        val (_, vm) = romsTab()
        val sfc = vm.roms.first { it.folder == "SFC" }
        var r = export(vm) { vm.exportGamelist(Frontend.Pegasus, true, sfc, true, false) }
        val meta = File(sd, "ROMs/SFC/metadata.pegasus.txt")
        // The generated file starts with a marker comment and lists the SFC ROM.
        assertTrue(meta.readText().startsWith("# 똘츄런처가 만든 파일") && meta.readText().contains("Alpha Quest.sfc"))
        assertTrue(meta.readText().contains("assets.box_front: media/Alpha Quest/boxFront.png"))
        assertEquals("# mine\n", user.readText())
        assertTrue(r.notes.any { it.contains("이미 있어서 건너뛰었어요") })
        // Appended text is expected to be gone after the next export rewrites the file.
        meta.appendText("stale\n")
        export(vm) { vm.exportGamelist(Frontend.Pegasus, false, sfc, true, false) }
        assertFalse(meta.readText().contains("stale"))
        r = export(vm) { vm.exportGamelist(Frontend.RetroArch, false, sfc, false, false) }
        // With no RetroArch folder, export produces only a note.
        assertTrue(r.notes.single().startsWith("RetroArch 폴더를 찾지 못했어요"))
        File(sd, "RetroArch").mkdirs()
        r = export(vm) { vm.exportGamelist(Frontend.RetroArch, false, sfc, false, false) }
        val lpl = File(sd, "RetroArch/playlists/Nintendo - Super Nintendo Entertainment System.lpl")
        // Once the folder exists, a playlist named for the system is written and reported as
        // saved.
        assertTrue(lpl.readText().contains("Alpha Quest.sfc") && r.saved.single().startsWith(lpl.path))
        r = export(vm) { vm.exportGamelist(Frontend.EsDe, false, sfc, false, true) }
        assertEquals("롬 1개를 ES-DE 폴더로 옮겼어요", r.notes.first())
        // This export also moves the ROM from ROMs/SFC to ROMs/snes.
        assertTrue(File(sd, "ROMs/snes/Alpha Quest.sfc").isFile && !File(sd, "ROMs/SFC/Alpha Quest.sfc").exists())
        // Exporting for ES-DE also switches the stored frontend key.
        assertEquals("esde", vm.frontendKey)
        assertEquals(1, r.games)
    }
}
