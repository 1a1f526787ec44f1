/*
 * Covers the emulator kit tab: APK rows that download, install, run or update, status and
 * progress, resumed kit downloads, BIOS files that need all-files access, BIOS folder rules per
 * frontend, reloading after errors, 401 handling and the offline state. Kit content comes from
 * emukit.json in the Stubs work directory, which the tests edit to change what the next load
 * returns. Rows are found by test tags such as "kit:<id>", "bios:<name>" and "system:<id>", and
 * storage access is switched through AppTest.access before a resume lets the app see it.
 */
package net.lorledor.portinglauncher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class KitJobsTest : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()
    /**
     * BIOS files are written under the external storage root, which access() registers before use.
     */
    private val sd: File get() = Environment.getExternalStorageDirectory()
    /**
     * Row test tags: a kit app is "kit:<id>" and a BIOS file is "bios:<name>".
     */
    private val emu = "kit:kitemu"
    private val bios = "bios:scph1001"

    /**
     * Storage access is set before sign-in because the BIOS test starts without it and grants it
     * later.
     */
    private fun kitTab(access: Boolean = true): Pair<ActivityScenario<MainActivity>, MainViewModel> {
        access(access)
        val s = signIn(stubs)
        click("키트")
        waitText("Kit Emu")
        return s to vm(s)
    }

    /**
     * Edits emukit.json as plain text, so a replace() on a display name is enough to tell one load
     * from the next.
     */
    private fun kitJson(edit: (String) -> String) = File(stubs.work, "emukit.json").let { it.writeText(edit(it.readText())) }

    @Test
    fun getInstallsApkThenRunOrUpdate() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val (s, _) = kitTab()
        assertTrue(has("Broken Emu") && has("PlayStation") && has("Switch") && has("BIOS 1개"))
        tap(emu, "받기")
        // Kit APKs are saved as "kit<id>_<name>.apk"; waiting for kitProgress to empty makes sure
        // the file is complete before it is parsed.
        val apk = File(vm(s).downloadDir(), "kitkitemu_Kit Emu.apk")
        until { apk.isFile && vm(s).kitProgress.isEmpty() }
        assertEquals("com.example.kitemu", Installer.apkInfo(ctx, apk)?.first)
        assertEquals(null, lastToast())
        // kit:kitbroken serves an unreadable APK, so only the toast appears.
        tap("kit:kitbroken", "받기")
        until { lastToast() == "APK 파일을 읽지 못했어요" }
        installPackage("com.example.kitemu", 2, "2.0")
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.kitemu")
        shadowOf(ctx.packageManager).addResolveInfoForIntent(main, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.kitemu"; name = "com.example.kitemu.Main" }
        })
        // Package changes are picked up on resume, so each install below is followed by resume(s).
        resume(s)
        compose.waitUntil(5_000) { rowHas(emu, "실행") }
        tap(emu, "실행")
        assertEquals("com.example.kitemu", nextStarted()?.component?.packageName)
        // Installing versionName 1.0 over 2.0 makes the installed name differ from the kit
        // version, so the row offers 업데이트.
        installPackage("com.example.kitemu", 1, "1.0")
        resume(s)
        compose.waitUntil(5_000) { rowHas(emu, "업데이트") }
    }

    @Test
    fun kitStatusBusyProgressAndResumableDownload() {
        val (_, vm) = kitTab()
        val app = vm.kit!!.apps.first { it.id == "kitemu" }
        // A kitProgress entry keyed "app:<id>" marks the app busy, and the row shows the value as
        // a percentage (0.5 becomes 50%).
        vm.kitProgress["app:kitemu"] = 0.5f
        assertEquals(MainViewModel.KitStatus.Busy, vm.kitStatus(app))
        compose.waitUntil(5_000) { rowHas(emu, "받는 중 50%") }
        vm.kitProgress.remove("app:kitemu")
        assertEquals(MainViewModel.KitStatus.Get, vm.kitStatus(app))
        installPackage("com.example.kitemu", 1, "1.0")
        assertEquals(MainViewModel.KitStatus.Update, vm.kitStatus(app))
        // A blank kit version or one equal to the installed versionName counts as up to date; only
        // a differing non-blank version gives Update.
        assertEquals(MainViewModel.KitStatus.Run, vm.kitStatus(app.copy(version = "")))
        assertEquals(MainViewModel.KitStatus.Run, vm.kitStatus(app.copy(version = "1.0")))
        // an interrupted download goes on from the .part (its bytes are kept)
        val src = File(stubs.work, "files/kit/kitemu.apk").readBytes()
        // The .part is named "kit<id>.part"; 100 'X' bytes stand for an interrupted download.
        File(vm.downloadDir(), "kitkitemu.part").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100) { 'X'.code.toByte() }) }
        var f: File? = null
        // The suspend call runs to completion on its own thread and is joined, so f is set before
        // the checks.
        kotlin.concurrent.thread { f = runBlocking { vm.downloadKitApp(app, "k") } }.join()
        val got = f!!.readBytes()
        assertEquals(src.size, got.size)
        // The first 100 bytes stay as the .part held them and the rest match the served APK, so
        // the download continued from byte 100.
        assertTrue(got.take(100).all { it == 'X'.code.toByte() } && got.drop(100) == src.drop(100).toList())
        // Progress is reported under the key passed to downloadKitApp ("k") and ends at 1.
        assertEquals(1f, vm.kitProgress["k"])
    }

    @Test
    fun biosDownloadAfterStorageAccessShownPresentThenDeleted() {
        val (s, _) = kitTab(access = false)
        compose.onNodeWithTag("system:psx").performClick()
        waitText("BIOS 폴더: ES-DE/BIOS")
        // Without all-files access, 받기 opens the permission dialog instead of downloading.
        tap(bios, "받기")
        waitText("파일 접근 권한이 필요해요")
        click("설정 열기")
        access(true)
        // After access is granted and the activity resumes, the held BIOS download runs; 20
        // seconds allow for the file transfer.
        resume(s)
        compose.waitUntil(20_000) { rowHas(bios, "있음") }
        val f = File(sd, "ES-DE/BIOS/scph1001.bin")
        assertEquals(2048L, f.length())
        // The toast names the saved file by its path relative to the storage root.
        assertEquals("ES-DE/BIOS/scph1001.bin", lastToast())
        tap(bios, "삭제")
        compose.waitUntil(5_000) { !rowHas(bios, "있음") }
        assertFalse(f.exists())
        click("← 시스템")
        waitText("에뮬 키트")
    }

    @Test
    fun biosFolderChangeAndRules() {
        val (_, vm) = kitTab()
        compose.onNodeWithTag("system:psx").performClick()
        waitText("BIOS 폴더: ES-DE/BIOS")
        // A path containing ".." is refused with a toast and the folder is left unchanged.
        assertFalse(vm.changeBiosDir("psx", "Emu/../x"))
        until { lastToast() == "폴더 이름에 쓸 수 없는 글자가 있어요" }
        // Surrounding spaces and slashes are trimmed and backslashes become slashes, so "
        // /Emu\\Bios/ " is stored as "Emu/Bios".
        assertTrue(vm.changeBiosDir("psx", " /Emu\\Bios/ "))
        until { has("BIOS 폴더: Emu/Bios") }
        // A blank folder name is accepted and restores the default ES-DE/BIOS.
        assertTrue(vm.changeBiosDir("psx", "  "))
        assertEquals("ES-DE/BIOS", vm.biosDirRel("psx"))
        until { has("BIOS 폴더: ES-DE/BIOS") }
        // Without an override, switch maps to a subfolder of the default, ES-DE/BIOS/Switch.
        assertEquals("ES-DE/BIOS/Switch", vm.biosDirRel("switch"))
        vm.changeFrontend("retroarch")
        // With the retroarch frontend both systems use RetroArch/system, and the psx override is
        // not in effect there.
        assertEquals(listOf("RetroArch/system", "RetroArch/system"), listOf(vm.biosDirRel("psx"), vm.biosDirRel("switch")))
        vm.changeFrontend("none")
        assertEquals("ES-DE/BIOS", vm.biosDirRel("psx"))
        // present only when the size matches; an unsafe file name is refused
        val sys = vm.kit!!.bios.first { it.system == "psx" }
        val file = sys.files[0]
        // A 10-byte file at the right path is not counted as present; biosHave needs the expected
        // size, 2048 bytes here.
        val dst = File(sd, "ES-DE/BIOS/scph1001.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        assertFalse(vm.biosHave(sys, file))
        dst.writeBytes(ByteArray(2048))
        assertTrue(vm.biosHave(sys, file))
        // A file name of ".." is refused with a toast before any download starts.
        vm.biosDownload(sys, file.copy(fileName = ".."))
        compose.waitForIdle()
        assertEquals("안전하지 않은 파일 이름이라 받지 않았어요", lastToast())
    }

    @Test
    fun retryMessageReloadsAfter30sOrPullAnd401GoesToLogin() {
        val good = File(stubs.work, "emukit.json").readText()
        File(stubs.work, "emukit.json").writeText("{")
        access(true)
        val s = signIn(stubs)
        val vm = vm(s)
        click("키트")
        // The unparseable emukit.json makes the kit tab show the retry message instead of a list.
        waitText("목록을 받지 못했어요. 아래로 당겨서 다시 해 보세요")
        File(stubs.work, "emukit.json").writeText(good)
        click("다시 시도")
        waitText("Kit Emu")
        kitJson { it.replace("Kit Emu", "Kit Emu 2") }
        click("설정"); click("키트")
        // Leaving and returning to the tab shortly after a load reuses the loaded kit, so the
        // edited name does not appear yet.
        compose.waitForIdle()
        assertFalse(has("Kit Emu 2"))
        // Resetting the private kitLoadedAt to 0 through reflection makes the kit look stale, so
        // the next tab switch reloads it.
        MainViewModel::class.java.getDeclaredField("kitLoadedAt").apply { isAccessible = true }.setLong(vm, 0L)
        click("설정"); click("키트")
        waitText("Kit Emu 2")
        kitJson { it.replace("Kit Emu 2", "Kit Emu 3") }
        // A long drag from the top of the header is the pull-to-refresh gesture, which reloads
        // regardless of the load time.
        compose.onNode(hasText("에뮬 키트")).performTouchInput { swipeDown(startY = top, endY = top + 1500f, durationMillis = 600) }
        waitText("Kit Emu 3")
        // A bogus token gets a 401 from the kit load, which sends the app back to the login
        // screen.
        prefs.token = "bogus"
        vm.loadKit(true)
        waitText("다시 로그인해 주세요")
        assertEquals(Screen.Login, vm.screen)
    }

    @Test
    fun offlineWithNothingLoaded() {
        // The first sign-in loads games but never opens the kit tab, so no kit is stored for the
        // offline start.
        signIn(stubs).close()
        System.setProperty("launcher.api", "http://127.0.0.1:1")
        val s = launch()
        val vm = vm(s)
        compose.waitUntil(15_000) { vm.offline && vm.screen == Screen.List }
        click("키트")
        waitText("인터넷이 없어요")
    }
}
