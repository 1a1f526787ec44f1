/*
 * Drives the game catalogue end to end through MainActivity under Robolectric: list tabs, sorting
 * and saved view choices, the detail screen, server downloads that install, run, uninstall or
 * update, non-APK saves, the install-permission detour, the offline cache, launcher self-update
 * and resumable downloads. Each test changes what the backend offers by rewriting JSON in the
 * Stubs work directory, then makes the app reload through pull-to-refresh, loadGames(true), a
 * resume or a fresh launch. Installs are imitated with the shadow PackageManager and
 * PackageInstaller, and results are read back from started intents, toasts, prefs and the view
 * model.
 */
package net.lorledor.portinglauncher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class CatalogueJobsTest : AppTest() {
    /**
     * Order 2 puts the Stubs rule after the WorkManager setup (1) and before the compose rule (3)
     * from AppTest.
     */
    @get:Rule(order = 2) val stubs = Stubs()

    /**
     * InstallEvents is a shared object, so entries and its tick counter left by one test would
     * otherwise leak into the next.
     */
    @After fun resetInstallEvents() { InstallEvents.active.clear(); InstallEvents.tick = 0 }

    private val pm get() = shadowOf(ctx.packageManager)
    /**
     * Every session the app opened on the shadow installer; a non-empty list is how the tests see
     * that an install was handed to the system.
     */
    private fun sessions() = ctx.packageManager.packageInstaller.allSessions
    /**
     * Game cards carry the test tag "game:<slug>"; this tap overrides AppTest.tap, which needs
     * both a tag and a label.
     */
    private fun tap(slug: String) = compose.onNodeWithTag("game:$slug").performClick()
    /**
     * Vertical position of a card in root coordinates, used to compare list order (a smaller top
     * is higher on screen).
     */
    private fun top(slug: String) = compose.onNodeWithTag("game:$slug").fetchSemanticsNode().boundsInRoot.top
    /** The [i]-th clickable node showing [text] (every file row has its own button). */
    private fun clickAt(text: String, i: Int) = compose.onAllNodes(hasText(text) and hasClickAction())[i].performClick()
    /**
     * Reads games.json from the Stubs work directory, lets the caller change the parsed object,
     * and writes it back for the next load to serve.
     */
    private fun editGames(edit: (JSONObject) -> Unit) =
        File(stubs.work, "games.json").let { f -> f.writeText(JSONObject(f.readText()).also(edit).toString()) }
    /**
     * Returns an editor for entry i of the files array of the fourth game;
     * gammaFile(0)(it).put("id", "g9") in the tests changes the id of the gamma-files 본편 file.
     */
    private fun gammaFile(i: Int) = { j: JSONObject -> j.getJSONArray("games").getJSONObject(3).getJSONArray("files").getJSONObject(i) }

    /** Signs in with the launcher on the server not newer than this build (no update dialog in the way). */
    private fun home(): ActivityScenario<MainActivity> {
        // The update test, which signs in without this file, is offered v1.3.49 and downloads
        // launcher_55, so this rewrite replaces that offer with versionCode 54.
        File(stubs.work, "launcher.json").writeText("""{"versionCode": 54, "versionName": "1.3.48", "url": "{base}/files/launcher.apk"}""")
        return signIn(stubs)
    }

    /** Marks [pkg] installed with a launcher activity, so getLaunchIntentForPackage finds it. */
    private fun launchable(pkg: String, vc: Long) {
        installPackage(pkg, vc)
        // getLaunchIntentForPackage resolves a MAIN/LAUNCHER intent limited to the package, so an
        // installed package alone is not enough for 실행 to start it.
        val ri = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri)
    }

    @Test
    fun gamesAndAppsTabsFilterSortGroupAndSwitchViewKeptInPrefs() {
        // The defaults show the Games tab, so Tool App (an app, not a game) stays hidden until the
        // 앱 tab is chosen.
        val s = home()
        assertTrue(has("Alpha One") && has("Delta Link") && !has("Tool App"))
        assertTrue(top("delta-link") < top("alpha-one"))          // "new": latest first
        compose.onNode(hasSetTextAction()).performTextInput("gamma")
        compose.waitUntil { !has("Alpha One") }
        assertTrue(has("Gamma Files"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Clicking the sort chip switches it from 최신순 to 이름순; waiting for the new label ensures
        // the list is re-sorted before positions are compared.
        click("최신순"); waitText("이름순")
        assertTrue(top("alpha-one") < top("delta-link"))
        click("시리즈 묶기"); waitText("Alpha · 1")
        click("타일"); waitText("이미지")
        click("앱"); waitText("Tool App")
        assertFalse(has("Alpha One"))
        // The three choices made on screen end as sortMode "name", groupSeries true and tileView
        // false in Prefs.
        assertEquals(Triple("name", true, false), Triple(prefs.sortMode, prefs.groupSeries, prefs.tileView))
        s.close()
        // A second sign-in builds a new activity, so these values in its view model can only have
        // come from Prefs.
        val v = vm(signIn(stubs))
        assertEquals(Triple("name", true, false), Triple(v.sortMode, v.groupSeries, v.tileView))
    }

    @Test
    fun newServerFileShowsUpdateBannerAndTabBadgeAfterPullToRefresh() {
        // A record with file id g1 and an installed version code of 3 make gamma-files up to date,
        // so no banner shows at first.
        prefs.putRecord("gamma-files", "본편", InstallRecord("com.example.gamma", 3, "g1"))
        installPackage("com.example.gamma", 3)
        val s = home()
        assertFalse(has("업데이트할 수 있는", substring = true))
        // Changing the served id to g9 no longer matches the stored g1, which is what marks the
        // entry as updatable.
        editGames { gammaFile(0)(it).put("id", "g9") }
        // Swiping down on a card starts pull-to-refresh, which refetches games.json.
        compose.onNodeWithTag("game:delta-link").performTouchInput { swipeDown() }
        waitText("업데이트할 수 있는 항목이 1개 있어요")
        assertTrue(has("1"))                                      // badge on the 포팅 tab
        assertEquals(1, vm(s).tabUpdateCount(MainTab.Games))
    }

    @Test
    fun detailShowsInfoMarkdownAndLinkAndBackReturns() {
        val s = home()
        tap("alpha-one"); waitText("알파 포팅 예제 게임")
        // Markdown headings and links from the description, the Size and Homepage fields, and the
        // version, platform and label line are all checked on the alpha detail.
        assertTrue(has("1.0.0 · Android · 포팅 알파") && has("특징") && has("한국어 지원") && has("Size") && has("Homepage"))
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("screenshot").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.waitUntil { vm(s).screen == Screen.List }
        tap("beta-one"); waitText("BETA")
        assertTrue(has("0.9.1 · Android · 포팅 베타"))
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.waitUntil { vm(s).screen == Screen.List }
        // delta-link opens an external link instead of offering downloads, so its button starts
        // ACTION_VIEW with the served URL.
        tap("delta-link"); waitText("외부 링크로 열기")
        click("외부 링크로 열기")
        val i = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "https://example.com/delta", i?.action to i?.dataString)
    }

    @Test
    fun serverApkDownloadsInstallsRunsUninstallsAndOffersUpdate() {
        pm.setCanRequestPackageInstalls(true)
        val s = home()
        tap("gamma-files"); waitText("본편")
        // Each file row has its own 받기 button; index 0 is the 본편 row.
        clickAt("받기", 0)
        until { sessions().isNotEmpty() }
        // Download first writes the record (package, version code, file id) taken from the APK,
        // and stores the file as "<id>_<name>" in the download directory.
        assertEquals(InstallRecord("com.example.gamma", 3, "g1"), prefs.record("gamma-files", "본편"))
        assertTrue(File(vm(s).downloadDir(), "g1_gamma.apk").isFile)
        launchable("com.example.gamma", 3)
        // Marking the session successful together with launchable() is what turns the row's button
        // into 실행.
        shadowOf(ctx.packageManager.packageInstaller).setSessionSucceeds(sessions()[0].sessionId)
        waitText("실행")
        click("실행")
        assertEquals("com.example.gamma", nextStarted()?.component?.packageName)
        click("삭제")
        val del = nextStarted()
        assertEquals(Intent.ACTION_DELETE to "package:com.example.gamma", del?.action to del?.dataString)
        // With the file id changed to g9 and a forced reload, the stored g1 record no longer
        // matches, so 업데이트 replaces 실행.
        editGames { gammaFile(0)(it).put("id", "g9") }
        vm(s).loadGames(true)
        waitText("업데이트")
        assertFalse(has("실행"))
    }

    @Test
    fun nonApkIsSavedToDownloadsAndUnreadableApkIsRefused() {
        pm.setCanRequestPackageInstalls(true)
        // Registering NoMediaStore under the "media" authority makes saving a non-APK go to the
        // public Downloads folder.
        Robolectric.setupContentProvider(NoMediaStore::class.java, "media")
        val s = home()
        tap("gamma-files"); waitText("가이드")
        // Index 1 is the guide PDF row; its completion toast ends with the absolute path of the
        // saved copy, which is compared byte for byte with the served file.
        clickAt("받기", 1)
        until { lastToast()?.startsWith("다 받았어요. 저장 위치: ") == true }
        val saved = File(lastToast()!!.removePrefix("다 받았어요. 저장 위치: "))
        assertTrue(saved.name == "gamma-guide.pdf" && saved.readBytes().contentEquals(File(stubs.work, "files/gamma-guide.pdf").readBytes()))
        // Index 2 serves an APK that cannot be parsed; the checks below show that no record, file,
        // session or progress entry is left behind.
        clickAt("받기", 2)
        until { lastToast() == "APK 파일을 읽지 못했어요" }
        assertNull(prefs.record("gamma-files", "깨진 파일"))
        assertFalse(File(vm(s).downloadDir(), "g3_gamma-broken.apk").exists())
        assertTrue(sessions().isEmpty() && vm(s).progress.isEmpty())
    }

    @Test
    fun withoutInstallPermissionDialogOpensSettingsAndInstallGoesOnAfterReturn() {
        pm.setCanRequestPackageInstalls(false)
        val s = home()
        tap("gamma-files"); waitText("본편")
        clickAt("받기", 0)
        waitText("설치 권한이 필요해요")
        click("설정 열기")
        val i = nextStarted()
        // The settings intent targets this app's own package, so the user lands on its
        // unknown-sources switch.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${ctx.packageName}", i?.action to i?.dataString)
        assertTrue(sessions().isEmpty())
        pm.setCanRequestPackageInstalls(true)
        // Granting the permission and resuming makes the waiting install go on, proven by exactly
        // one session appearing.
        resume(s)
        until { sessions().size == 1 }
    }

    @Test
    fun offlineShowsCachedListAndCardLaunchesInstalledGameOrRefuses() {
        launchable("com.example.alphaone", 10)
        // A first online start stores the game list, which the offline start below reads back.
        home().close()
        System.setProperty("launcher.api", "http://127.0.0.1:1")   // the backend can't be reached
        val s = launch()
        waitText("오프라인이에요 · 저장된 목록")
        tap("alpha-one")
        assertEquals("com.example.alphaone", nextStarted()?.component?.packageName)
        // beta-one is not installed, so with no network the tap only shows a toast and stays on
        // the list instead of opening anything.
        tap("beta-one")
        until { lastToast() == "인터넷이 없어서 받을 수 없어요" }
        assertEquals(Screen.List, vm(s).screen)
    }

    /**
     * Signing in without home() leaves the server offering v1.3.49, so the flow goes modal, then
     * 나중에 turns it into a notice, then 닫기 hides it.
     */
    @Test
    fun launcherUpdateModalThenNoticeThenGoneRecheckedAfter30MinutesAndInstalled() {
        pm.setCanRequestPackageInstalls(true)
        val s = signIn(stubs)
        waitText("새 런처 v1.3.49")
        click("나중에"); waitText("새 런처 v1.3.49 가 나왔어요")
        assertFalse(has("새 런처 v1.3.49"))
        click("닫기"); compose.waitUntil { !has("가 나왔어요", substring = true) }
        val vm = vm(s)
        val at = vm.lastLauncherCheck
        resume(s)
        // A resume inside 30 minutes of lastLauncherCheck keeps the timestamp unchanged, which
        // shows no new check ran.
        assertEquals(at, vm.lastLauncherCheck)                      // not checked again within 30 minutes
        // Moving the last check 31 minutes back makes the next resume check again; the offer
        // returns only as a notice, not as the modal.
        vm.lastLauncherCheck = System.currentTimeMillis() - 31 * 60_000L
        resume(s)
        waitText("새 런처 v1.3.49 가 나왔어요")
        assertFalse(vm.launcherUpdateModal)
        click("업데이트")
        until { sessions().size == 1 }
        assertEquals(listOf("launcher_55_porting-launcher-55.apk"), vm.downloadDir().list()?.toList())
    }

    @Test
    fun downloadResumesPartOrRestartsOversizedOneAndListErrorShowsWhenNothingLoads() {
        val src = File(stubs.work, "files/gamma.apk").readBytes()
        val half = src.size / 2
        val dir = File(ctx.cacheDir, "dl")
        val api = Api { stubs.token("tester") }
        val url = "${stubs.base}/files/gamma.apk"
        // A half-length .part holding 'x' bytes stands in for an interrupted download of id g1.
        dir.mkdirs(); File(dir, "g1.part").writeBytes(ByteArray(half) { 'x'.code.toByte() })
        val seen = mutableListOf<Float>()
        val f = api.download(url, dir, "g1", "gamma.apk", src.size.toLong()) { seen += it }
        // The kept half is not checked against the server; download asks for the rest from that
        // offset, so the result is the 'x' bytes followed by the second half of the real file.
        assertArrayEquals(ByteArray(half) { 'x'.code.toByte() } + src.copyOfRange(half, src.size), f.readBytes())
        // Progress starts above 0.5 because the resumed half counts as done, ends at 1, and the
        // .part is gone once the final file exists.
        assertTrue(seen.first() > 0.5f && seen.last() == 1f && !File(dir, "g1.part").exists())
        // A .part 10 bytes longer than the expected size cannot be a prefix, so download starts
        // over and returns the exact source bytes.
        File(dir, "g2.part").writeBytes(ByteArray(src.size + 10))
        assertArrayEquals(src, api.download(url, dir, "g2", "gamma.apk", src.size.toLong()) {}.readBytes())

        // Unparseable games.json with nothing cached earlier makes the list screen show the error
        // with the "(server)" label.
        File(stubs.work, "games.json").writeText("{")
        prefs.token = stubs.token("tester")
        launch()
        waitText("문제가 생겼어요 (server)")
    }
}

/** A device without a MediaStore Downloads table: Installer.saveToDownloads then writes the public Downloads folder
 *  (Robolectric's default resolver hands out a ParcelFileDescriptor that JDK 17 module rules refuse to close). */
class NoMediaStore : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
