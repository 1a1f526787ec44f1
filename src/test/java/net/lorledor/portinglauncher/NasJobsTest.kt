/*
 * Tests the NAS source for games: the WebDAV scan of each game's folders, installing an APK and
 * then its OBB and data files, running and uninstalling, detecting changes on the NAS and fetching
 * only what changed, cover lookup, and the rules for paths, zips, progress and actions. Each test
 * signs in against Stubs, whose nas directory the scan lists, and the view model keeps a NasState
 * per slug that later steps read. Installs go through the shadow package installer; data copies
 * need all-files access, which is granted or refused with access() and picked up by vm.onResume().
 * Install records in Prefs and InstallEvents tie scans to installed packages, so both are reset
 * after each test.
 */
package net.lorledor.portinglauncher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import net.lorledor.portinglauncher.NasGroup.Apk
import net.lorledor.portinglauncher.NasGroup.Data
import net.lorledor.portinglauncher.NasGroup.Obb
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w400dp-h2000dp")
class NasJobsTest : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()
    /**
     * alpha-one is the game with an APK, an OBB and data on the NAS; pkg is the package its APK
     * installs.
     */
    private val a = "alpha-one"
    private val pkg = "com.example.alphaone"
    /**
     * OBB names carry the version code; 10 matches the version installed in these tests.
     */
    private val obbName = "main.10.$pkg.obb"
    private val root: File get() = Environment.getExternalStorageDirectory()

    /**
     * Access is revoked after each test so the next one starts without all-files access.
     */
    @After fun reset() { InstallEvents.active.clear(); access(false) }

    /**
     * Path of a file in the stub NAS folder of alpha-one, split into apk, obb and data subfolders
     * plus a cover.
     */
    private fun nasFile(p: String) = File(stubs.work, "nas/ports/$a/$p")
    /**
     * Returns the scan only when the slug's state is Found; loading, None and error states give
     * null.
     */
    private fun found(vm: MainViewModel, slug: String = a) = (vm.nasStates[slug] as? NasState.Found)?.scan
    private fun see(t: String, substring: Boolean = false) = until { has(t, substring) }
    private fun toast(t: String) = until { lastToast() == t }
    /**
     * A Dav with the same NAS settings but a chosen password, sharing the view model's HTTP
     * client; a wrong password is used to provoke a 401.
     */
    private fun dav(vm: MainViewModel, pass: String = "naspass123") = Dav(vm.nas!!.copy(password = pass), vm.api.client)
    /**
     * Waits for the scan first, since the detail only lists NAS files once the state is Found.
     */
    private fun openAlpha(vm: MainViewModel) {
        until { found(vm) != null }
        compose.onNodeWithTag("game:$a").performClick()
        see("alpha-one.apk")
    }

    // ── jobs through the screens ──

    @Test fun scanShowsEachEntryFoundOrNoneAndAFailedScanRetries() {
        val vm = vm(signIn(stubs))
        // Scanning runs for every game after sign-in; this waits until none is still pending or
        // failed.
        until { vm.games.all { g -> vm.nasStates[g.slug].let { it is NasState.Found || it == NasState.None } } }
        val sc = found(vm)!!
        // The OBB list holds the one OBB, while data holds both a zip and a plain file under its
        // folder path.
        assertEquals(listOf(obbName), sc.obb.map { it.rel })
        assertEquals(listOf("alpha-pack.zip", "alpha/config.txt"), sc.data.map { it.rel })
        // An APK may come from the shared @APKS folder (beta-one) or from ports/apps (tool-app);
        // games without NAS files become None.
        assertTrue(found(vm, "beta-one")!!.apk!!.url.endsWith("/@APKS/beta-one.apk"))
        assertTrue(found(vm, "tool-app")!!.apk!!.url.endsWith("/ports/apps/tool-app.apk"))
        assertEquals(NasState.None, vm.nasStates["gamma-files"])
        assertEquals(NasState.None, vm.nasStates["delta-link"])
        openAlpha(vm)
        // The detail counts the OBB and the two data entries as 데이터 3개 and offers 설치.
        assertTrue(has("데이터 3개", substring = true) && has("설치"))
        vm.dav = dav(vm, "wrong")
        // Clearing the state lets scanNas run again with the wrong password, which shows the
        // login-failure message with a retry button.
        vm.nasStates.remove(a)
        vm.scanNas(a)
        see("NAS 로그인에 실패했어요. 관리자에게 알려 주세요")
        vm.dav = dav(vm)
        click("다시 시도")
        see("alpha-one.apk")
        vm.nasStates.remove(a)
        // Running ScanNasTask directly gives the same data list as the scan made at sign-in.
        runBlocking { ScanNasTask(vm.dav!!, vm, a).execute() }
        assertEquals(sc.data.map { it.rel }, found(vm)!!.data.map { it.rel })
    }

    @Test fun installFetchesTheApkThenTheDataAfterTheInstall() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        access(false)
        val vm = vm(signIn(stubs))
        until { found(vm) != null }
        val apk = found(vm)!!.apk!!
        val src = nasFile("apk/alpha-one.apk").readBytes()
        // The APK download is named "nas_<slug>_<mtime>_<name>", so a change on the NAS gets a new
        // file name instead of reusing an old .part.
        val dl = File(vm.downloadDir(), "nas_${a}_${apk.mtime}_alpha-one.apk")
        // A .part holding the first 100 real bytes is resumed, and the finished file must equal
        // the source.
        File(dl.path + ".part").apply { parentFile!!.mkdirs(); writeBytes(src.copyOf(100)) }   // interrupted earlier
        openAlpha(vm)
        click("설치")
        val pi = ctx.packageManager.packageInstaller
        until { pi.allSessions.isNotEmpty() }
        assertArrayEquals(src, dl.readBytes())
        // The record saves the package and version read from the APK plus the NAS file's rel,
        // mtime and size; the data fingerprint stays empty until the data has been fetched.
        assertEquals(NasRecord(pkg, 10, apk.rel, apk.mtime, apk.size, ""), prefs.nasRecord(a))
        pi.allSessions.forEach { shadowOf(pi).setSessionSucceeds(it.sessionId) }
        installPackage(pkg, 10)
        // After the APK install, onResume goes on to the data step, which stops at the permission
        // dialog while access is refused.
        vm.onResume()                                    // no all-files access yet
        see("파일 접근 권한이 필요해요")
        click("설정 열기")
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", nextStarted()?.action)
        access(true)
        vm.onResume()
        // Right after onResume with access, the card's busy label shows 0% because the data job
        // has started.
        assertEquals("0%", vm.busyLabel(vm.game(a)!!))   // progress on the card (and NasCard) while it runs
        toast("게임 데이터를 모두 받았어요")
        // The OBB goes to Android/obb/<package>, plain data goes under the storage root by its
        // path, and the zip is unpacked there; nothing is written to Android/data.
        assertEquals(nasFile("obb/$obbName").length(), File(root, "Android/obb/$pkg/$obbName").length())
        assertEquals(nasFile("data/alpha/config.txt").readText(), File(root, "alpha/config.txt").readText())
        assertTrue(File(root, "alpha/pack/a.txt").isFile && File(root, "alpha/pack/b.txt").isFile)
        assertFalse(File(root, "Android/data").exists())
        see("실행")
    }

    @Test fun runLaunchesTheGameAndUninstallAsksTheSystem() {
        installPackage(pkg, 10)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(main, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        })
        val vm = vm(signIn(stubs))
        openAlpha(vm)
        click("실행")
        assertEquals(pkg, nextStarted()?.component?.packageName)
        click("삭제")
        val del = nextStarted()!!
        assertEquals(Intent.ACTION_DELETE to "package:$pkg", del.action to del.dataString)
        shadowOf(ctx.packageManager).deletePackage(pkg)
        vm.onResume()
        see("설치")
        click("삭제")
        toast("이미 지워졌어요")
    }

    @Test fun aChangeOnTheNasShowsUpdateAndUpdateFetchesOnlyWhatChanged() {
        access(true)
        installPackage(pkg, 10)
        val vm = vm(signIn(stubs))
        until { found(vm) != null }
        // An installed package without a record is adopted from the scan, so the action is Run
        // rather than Install.
        assertEquals(NasAction.Run, vm.nasAction(a))     // installed elsewhere: adopted
        // dataOnly fetches only OBB and data, since the APK is already installed.
        vm.nasInstall(a, dataOnly = true)
        toast("게임 데이터를 모두 받았어요")
        val obb = File(root, "Android/obb/$pkg/$obbName")
        val packed = File(root, "alpha/pack/a.txt")
        assertTrue(obb.isFile)
        // Writing "kept" into a file unpacked from the zip shows later whether the zip was fetched
        // again.
        packed.writeText("kept")
        nasFile("obb/$obbName").delete()
        nasFile("data/alpha/config.txt").writeText("changed=1\n")
        // After the OBB is removed and config.txt changed on the NAS, a forced reload rescans and
        // the fingerprint no longer matches the record.
        vm.loadGames(true)
        until { vm.gameStatus(vm.game(a)!!) == GameStatus.Update }
        // The label sits in the card's unmerged tree, so the unmerged tree is searched.
        compose.onNode(hasText("업데이트") and hasAnyAncestor(hasTestTag("game:$a")), useUnmergedTree = true).assertExists()
        // The key of the scan it notified about is saved per slug.
        assertEquals(UpdateCheck.updateKey(found(vm)!!), prefs.notified(a))
        ShadowToast.reset()
        compose.onNodeWithTag("game:$a").performClick()
        // The detail's update button is the one next to 삭제, which tells it apart from the card's
        // label.
        compose.onNode(hasText("업데이트") and hasClickAction() and hasAnySibling(hasText("삭제"))).performClick()
        toast("게임 데이터를 모두 받았어요")
        assertEquals("changed=1\n", File(root, "alpha/config.txt").readText())
        // Only the changed file is fetched; the unchanged zip is not unpacked again, and the OBB
        // gone from the NAS is deleted on the device.
        assertEquals("kept", packed.readText())          // unchanged zip not fetched again
        assertFalse(obb.exists())                        // gone from the NAS
        see("실행")
    }

    @Test fun aGameWithoutThumbUrlShowsItsNasCoverLookedUpOnce() {
        val vm = vm(signIn(stubs))
        val g = vm.game(a)!!
        assertNull(g.thumbUrl)
        // With no thumbUrl, the cover comes from the NAS scan.
        assertNotNull(runBlocking { vm.thumbFor(g) })
        nasFile("cover.png").delete()
        // The answer is remembered per game, so deleting the cover on the NAS does not change the
        // second result.
        assertNotNull(runBlocking { vm.thumbFor(g) })  // a new lookup would find none
    }

    // ── rules and error paths ──

    @Test fun davParsesListingsDownloadsWithResumeAndRefusesUnsafePaths() {
        val vm = vm(signIn(stubs))
        val d = vm.dav!!
        val data = nasFile("data")
        // Names with spaces, '#' and '%' must survive URL encoding; .part files, @eaDir thumbnails
        // and Android/data are left out of the scan, while Android/media is kept.
        for (p in listOf("새 폴더/데이터 #1%.txt", "x.part", "@eaDir/t.jpg", "Android/data/$pkg/s.dat", "Android/media/m.txt"))
            File(data, p).apply { parentFile!!.mkdirs(); writeText("x") }
        // An older old.apk beside alpha-one.apk is not the one the scan picks.
        File(nasFile("apk"), "old.apk").apply { writeText("old"); setLastModified(1_000_000_000L) }
        val sc = d.scan(a)!!
        val apkF = nasFile("apk/alpha-one.apk")
        // The server's modification time in nanoseconds; the NasFile mtime drops sub-second parts,
        // e.g. 5_123_456_789 ns gives 5000 ms.
        val ns = Files.getLastModifiedTime(apkF.toPath()).to(TimeUnit.NANOSECONDS)
        // The last field is the served ETag, built here as hex nanoseconds followed by hex length.
        assertEquals(NasFile(Apk, "alpha-one.apk", sc.apk!!.url, apkF.length(), ns / 1_000_000_000 * 1000,
            "%x%x".format(ns, apkF.length())), sc.apk)
        // Data entries come back sorted by path, with the unwanted folders and files filtered out.
        assertEquals(listOf("Android/media/m.txt", "alpha-pack.zip", "alpha/config.txt", "새 폴더/데이터 #1%.txt"),
            sc.data.map { it.rel })
        assertEquals("cover.png", sc.cover?.name)
        assertNull(d.scan("gamma-files"))
        // An empty slug, "..", a path through "..", and a backslash are refused before any
        // request.
        for (bad in listOf("", "..", "alpha-one/../x", "a\\b")) assertNull(bad, d.scan(bad))
        assertThrows(NasException::class.java) { d.listAbs(listOf("ports", "..")) }
        val tool = vm.game("tool-app")!!
        // An APK path from the server with ".." or a name not ending in .apk gives no scan.
        assertNull(d.scanFromServer(tool.copy(apk = tool.apk!!.copy(path = listOf("..", "x.apk")))))
        assertNull(d.scanFromServer(tool.copy(apk = tool.apk!!.copy(name = "x.zip"))))
        // A wrong password surfaces as a NasException with status 401, which nasMessage turns into
        // the login-failure text.
        val e = assertThrows(NasException::class.java) { dav(vm, "wrong").scan(a) }
        assertEquals(401, e.status)
        assertEquals("NAS 로그인에 실패했어요. 관리자에게 알려 주세요", vm.nasMessage(e))
        // a .part resumes from its length with Range; one longer than the file starts over
        val src = apkF.readBytes()
        val part = File(ctx.cacheDir, "t.part").apply { writeBytes(ByteArray(100) { 7 }) }
        var n = 0L
        // A 100-byte .part is continued with a Range request, and the kept bytes stay in front.
        d.download(sc.apk!!.url, part, src.size.toLong()) { n += it }
        assertArrayEquals(ByteArray(100) { 7 } + src.copyOfRange(100, src.size), part.readBytes())
        // A .part longer than the file starts over; the counter then adds up the full size, so
        // every byte was fetched again.
        part.writeBytes(ByteArray(src.size + 5)); n = 0L
        d.download(sc.apk!!.url, part, src.size.toLong()) { n += it }
        assertArrayEquals(src, part.readBytes())
        assertEquals(src.size.toLong(), n)
    }

    @Test fun filesLandInObbOrTheStorageRootNeverAndroidDataAndZipsUnpackSafely() {
        val vm = vm(launch())
        // Builds a NasFile of the given group and path and asks where it would be written for
        // package p.
        fun dest(g: NasGroup, rel: String, p: String = pkg) = vm.nasDest(NasFile(g, rel, "", 0, 0, ""), p)
        assertEquals(File(root, "Android/obb/$pkg/main.obb"), dest(Obb, "main.obb"))
        // A package name with ".." or an empty one gives no OBB destination.
        assertNull(dest(Obb, "main.obb", "../x"))
        assertNull(dest(Obb, "main.obb", ""))
        assertEquals(File(root, "alpha/config.txt"), dest(Data, "alpha/config.txt"))
        assertEquals(File(root, "Android/media/m"), dest(Data, "Android/media/m"))
        // Android/data is refused in any letter case, and so are "..", empty segments and "."
        // segments.
        for (bad in listOf("Android/data/p/s", "android/DATA/p", "Android/data", "../x", "a//b", "./a", "a/../../x"))
            assertNull(bad, dest(Data, bad))
        // APKs are installed, not copied, so they have no destination.
        assertNull(dest(Apk, "a.apk"))
        fun zip(vararg names: String) = File(ctx.cacheDir, "z${names.size}.zip").apply {
            ZipOutputStream(outputStream()).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
        }
        // Unsafe entries (a parent-relative path, Android/data) are skipped, and a leading slash
        // is dropped, so "/abs.txt" lands at the root.
        vm.unzipInto(zip("pack/ok.txt", "../evil.txt", "Android/data/p/x.txt", "/abs.txt"),
            NasFile(Data, "p.zip", "", 0, 0, ""), root, pkg)
        assertEquals("pack/ok.txt", File(root, "pack/ok.txt").readText())
        assertEquals("/abs.txt", File(root, "abs.txt").readText())
        assertFalse(File(root.parentFile, "evil.txt").exists() || File(root, "Android/data").exists())
        // Entries of an OBB zip go straight into Android/obb/<package> by file name, without their
        // folder.
        vm.unzipInto(zip("x/main.1.$pkg.obb"), NasFile(Obb, "o.zip", "", 0, 0, ""), root, pkg)
        assertTrue(File(root, "Android/obb/$pkg/main.1.$pkg.obb").isFile)
        // A zip with nothing that can be unpacked (only unsafe entries and a folder) throws an
        // IOException.
        assertThrows(IOException::class.java) {
            vm.unzipInto(zip("../a", "Android/data/b", "c/"), NasFile(Data, "q.zip", "", 0, 0, ""), root, pkg)
        }
        // progress: one update per 200 ms unless forced
        val last = Ref.LongRef()
        // The Ref arguments wrap the file name, index, count and byte counters the method reads;
        // last holds the time of the previous update.
        fun pub(i: Int, force: Boolean = false) = vm.publishNasProgress(last, "p", Ref.ObjectRef<String?>().apply { element = "f" },
            Ref.IntRef().apply { element = i }, Ref.IntRef().apply { element = 3 }, Ref.LongRef().apply { element = 50 },
            Ref.LongRef().apply { element = 100 }, Ref.BooleanRef(), force)
        // The forced update at index 1 is published, and index 2 right after is dropped by the 200
        // ms limit.
        pub(1, true); pub(2)
        assertEquals(1, vm.nasProgress["p"]!!.index)
        // Moving the clock 201 ms past the last update lets the next unforced one through.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(201))
        pub(3)
        assertEquals(NasProgress("f", 3, 3, 50, 100), vm.nasProgress["p"])
        // The fraction is done bytes over total, 50 / 100 = 0.5.
        assertEquals(0.5f, vm.nasProgress["p"]!!.fraction)
    }

    @Test fun nasActionFollowsTheScanTheRecordAndTheInstalledVersion() {
        val vm = vm(signIn(stubs))
        val p = "com.example.p"
        val apk = NasFile(Apk, "x.apk", "u", 100, 5000, "e")
        val dat = NasFile(Data, "d.txt", "u", 10, 6000, "e")
        val sc = NasScan(apk, emptyList(), listOf(dat), null)
        var i = 0
        // Each call uses a new slug s0, s1, ... and a package "com.example.p<n>", so no record,
        // scan or install is shared between cases.
        fun act(rec: NasRecord?, installed: Long?, scan: NasScan? = sc): NasAction {
            val slug = "s${i++}"
            if (scan != null) vm.nasStates[slug] = NasState.Found(scan)
            rec?.let { prefs.putNasRecord(slug, it.copy(packageName = "$p$i")) }
            if (installed != null) installPackage("$p$i", installed)
            return vm.nasAction(slug)
        }
        val rec = NasRecord(p, 3, "x.apk", 5000, 100, sc.fingerprint)
        // With no scan there is nothing to compare, so the action is Install even with a record
        // and an installed package.
        assertEquals(NasAction.Install, act(rec, 3, null))
        assertEquals(NasAction.Install, act(null, 3))
        assertEquals(NasAction.Run, act(rec, 3))
        // An installed version at or above the record's gives Run; below it gives Update; not
        // installed gives Install.
        assertEquals(NasAction.Run, act(rec, 4))
        assertEquals(NasAction.Update, act(rec, 2))
        assertEquals(NasAction.Install, act(rec, null))
        assertEquals(NasAction.Update, act(rec.copy(dataFingerprint = ""), 2))
        assertEquals(NasAction.Install, act(rec.copy(dataFingerprint = ""), null))
        // An empty data fingerprint with the right version installed means only the data is
        // missing, so Data.
        assertEquals(NasAction.Data, act(rec.copy(dataFingerprint = ""), 3))
        // A different APK mtime or size, or an old data fingerprint, each gives Update.
        assertEquals(NasAction.Update, act(rec.copy(apkMtime = 4000), 3))
        assertEquals(NasAction.Update, act(rec.copy(apkSize = 99), 3))
        assertEquals(NasAction.Update, act(rec.copy(dataFingerprint = "old"), 3))
        // With no APK in the scan, only the data fingerprint matters; an old one with no files to
        // fetch still gives Run.
        assertEquals(NasAction.Run, act(rec.copy(apkHref = ""), 3, NasScan(null, emptyList(), listOf(dat), null)))
        assertEquals(NasAction.Update, act(rec.copy(dataFingerprint = "old"), 3, NasScan(null, emptyList(), listOf(dat), null)))
        assertEquals(NasAction.Run, act(rec.copy(dataFingerprint = "old"), 3, NasScan(null, emptyList(), emptyList(), null)))
        // "s$i" is the slug the next act call takes, so that call sees an install in progress and
        // gets Installing.
        InstallEvents.active.add("s$i")
        assertEquals(NasAction.Installing, act(rec, 3))
        // an installed package with no record is adopted from the scan
        until { found(vm) != null }
        installPackage(pkg, 12)
        assertEquals(NasAction.Run, vm.nasAction(a))
        val s = found(vm)!!
        // Adoption writes a record from the installed version and the scan's APK fields and
        // fingerprint.
        assertEquals(NasRecord(pkg, 12, s.apk!!.rel, s.apk!!.mtime, s.apk!!.size, s.fingerprint), prefs.nasRecord(a))
    }

    @Test fun nasInstallReportsMissingFilesUnreadableApkAndRefusedLogin() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        access(true)
        val vm = vm(signIn(stubs))
        until { found(vm) != null }
        // gamma-files has nothing on the NAS, so installing shows a toast instead of starting.
        vm.nasInstall("gamma-files")
        toast("NAS에 이 게임의 파일이 없어요")
        // An unreadable APK leaves no record and no nas_ file in the download directory.
        nasFile("apk/alpha-one.apk").writeText("not an apk")
        vm.nasInstall(a)
        toast("APK 파일을 읽지 못했어요")
        assertNull(prefs.nasRecord(a))
        assertEquals(emptyList<String>(), vm.downloadDir().list()!!.filter { it.startsWith("nas_$a") })
        vm.dav = dav(vm, "wrong")
        vm.nasInstall(a)
        toast("NAS 로그인에 실패했어요. 관리자에게 알려 주세요")
        vm.dav = dav(vm)
        nasFile("apk").deleteRecursively()
        vm.nasInstall(a)
        // Without an APK the package is unknown, so the OBB cannot be placed and the install stops
        // with a toast.
        toast("APK가 없어서 OBB 를 둘 곳을 알 수 없어요")
    }
}
