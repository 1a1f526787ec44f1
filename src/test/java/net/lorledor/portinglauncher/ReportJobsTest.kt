/*
 * Drives the bug-report screen end to end under Robolectric: category chips and field validation,
 * attaching and removing photos and videos, the oversize-video compress offer, server-side limits,
 * a dropped upload and the per-file media rules. Picked files come from the nested Media provider,
 * and pick() registers each one both in Media.items and as an input stream on the shadow content
 * resolver. Each test starts with openReport(), which signs in against Stubs and sets scenario,
 * and then reads what was sent through stubs.reports(). tidy() clears the shared provider map and
 * the DataSource shadows after every test, because both outlive a single test.
 */
package net.lorledor.portinglauncher

import androidx.test.core.app.ActivityScenario
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The tall screen qualifier gives the Report column room, so more of its controls are laid out at
 * once.
 */
@Config(qualifiers = "w400dp-h2000dp")
class ReportJobsTest : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()

    /** Serves the files registered in [items] as the system photo picker's content URIs would. */
    class Media : ContentProvider() {
        // size is reported separately from file, so a test can claim a size without writing that
        // many bytes.
        class Item(val name: String, val mime: String, val file: File, val size: Long)
        // The map is in a companion object, so it is shared across provider instances and tests
        // until tidy() clears it.
        companion object { val items = mutableMapOf<String, Item>() }
        // The lookup key is the last path segment, which pick() sets to the file name; an unknown
        // URI throws here, while getType returns null for it.
        private fun item(uri: Uri) = items.getValue(uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = items[uri.lastPathSegment]?.mime
        // When no projection is given, this returns display name and size; every requested column
        // other than SIZE is filled with the name, in a single row.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            (p ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { cols ->
                MatrixCursor(cols).apply { addRow(cols.map { if (it == OpenableColumns.SIZE) item(uri).size else item(uri).name }) }
            }
        // The file opens read-only whatever mode is asked for.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(item(uri).file, ParcelFileDescriptor.MODE_READ_ONLY)
        // Writes are no-ops: the picker source is read-only.
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Created on the first pick() and reused for the rest of the test.
     */
    private var provider: Media? = null

    /** A picked file: [bytes] on disk, [size] as the provider claims it (over-limit sizes need no big file). */
    private fun pick(name: String, mime: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }, size: Long = bytes.size.toLong()): Uri {
        // The authority "t5.media" must match the URIs built below.
        if (provider == null) provider = org.robolectric.Robolectric.setupContentProvider(Media::class.java, "t5.media")
        // The prefix uses the current item count, so two picks with the same name still get
        // distinct files, for example pick-0-clip.mp4 and pick-1-clip.mp4.
        val f = File(ctx.filesDir, "pick-${Media.items.size}-$name").apply { writeBytes(bytes) }
        Media.items[f.name] = Media.Item(name, mime, f, size)
        // Streams bypass ParcelFileDescriptor, whose close needs java.io opened to reflection on this JVM.
        return Uri.parse("content://t5.media/${f.name}").also { u -> shadowOf(ctx.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } }
    }

    /**
     * Produces real PNG bytes from a 64×48 bitmap, so code that decodes the picked image gets a
     * valid image.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Polls lastToast() for an exact match, or a contains match when substring is set; a timeout
     * becomes an AssertionError that names the last toast seen.
     */
    private fun toast(text: String, substring: Boolean = false) = try {
        until { lastToast()?.let { if (substring) text in it else it == text } == true }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("no toast '$text', last: ${lastToast()}") }

    /** A control inside the Report tab's scrolling column (the tab bar has an "에뮬롬" too). */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(hasScrollAction())).performClick()

    /**
     * Set only by openReport(), so a test must call that first before touching scenario.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openReport(): MainViewModel {
        scenario = signIn(stubs)
        val vm = vm(scenario)
        click("제보")
        waitText("버그 제보")
        return vm
    }

    /**
     * DataSource.reset drops the descriptor transform and shadow metadata that the video tests
     * register.
     */
    @After fun tidy() { DataSource.reset(); Media.items.clear() }

    @Test
    fun formChipsPickerRomFieldLimitsAndValidation() {
        val vm = openReport()
        val form = vm.report
        tap("포팅 게임") // the last chip stays
        // The initial category set is Game alone, and deselecting the only chip leaves it
        // selected.
        assertEquals(listOf(BugReportCategory.Game), form.categories.toList())
        // Selecting the app chip and then deselecting Game leaves the app category only, which
        // brings up the target-app picker.
        tap("똘츄앱"); tap("포팅 게임")
        waitText("대상 앱 (선택 안 함)")
        tap("대상 앱 (선택 안 함)")
        click("Alpha One")
        until { form.gameSlug != null }
        tap("에뮬롬"); tap("런처"); tap("똘츄앱")
        until { !has("대상 앱 (선택 안 함)") && !has("Alpha One") }
        type("적용된 요청 리스트 이름", "Alpha ROM set")
        tap("제보 보내기")
        toast("제목을 적어 주세요")
        type("제목", "x".repeat(BUG_REPORT_MAX_TITLE + 1)) // refused as a whole
        assertEquals("", form.title)
        type("제목", "Crash on start")
        tap("제보 보내기")
        toast("내용을 적어 주세요")
        type("무슨 일이 있었는지, 어떻게 재현되는지 알려 주세요.", "It closes at once.")
        // The device-info switch starts on, so this tap turns it off and the payload's device
        // field is expected to be null.
        tap("기기 정보 같이 보내기 (기종·안드로이드 버전·런처 버전)")
        assertFalse(form.includeDevice)
        tap("제보 보내기")
        toast("제보를 보냈어요. 고마워요!")
        val r = stubs.reports().getJSONObject(0)
        // category holds the first selected chip and categories holds all of them, comma-joined.
        assertEquals("rom" to "rom,launcher", r.getString("category") to r.getString("categories"))
        assertEquals("Alpha ROM set", r.getString("rom_name"))
        // game_slug is null even though a game was chosen, because Game is no longer among the
        // categories.
        assertTrue(r.isNull("game_slug") && r.isNull("device"))
        // After a successful send the form returns to its defaults: Game only, device info on,
        // empty fields.
        assertEquals(listOf(BugReportCategory.Game), form.categories.toList()) // cleared
        assertTrue(form.includeDevice && form.romName == "" && form.title == "")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // back leaves the Report tab for the one before it
        // The tab before Report was Games, the tab signing in lands on.
        until { vm.tab == MainTab.Games }
    }

    @Test
    fun attachRemoveAndSendWithMedia() {
        val vm = openReport()
        // Every file-descriptor data source maps to the key "clip", so the metadata and frame
        // below are found for whatever video the app opens.
        DataSource.setFileDescriptorTransform { _, _ -> "clip" }
        // 125000 ms is 125 s, which the tile shows as ▶ 2:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), METADATA_KEY_DURATION, "125000")
        // A frame at time 0 lets a thumbnail request return a bitmap.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 0, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
        val photo = pick("shot.png", "image/png", png())
        // extra.jpg gets the default 2048-byte pattern; all three are added at once.
        vm.addReportMedia(listOf(photo, pick("clip.mp4", "video/mp4", ByteArray(200_000) { it.toByte() }), pick("extra.jpg", "image/jpeg")))
        until { vm.report.media.size == 3 }
        vm.addReportMedia(listOf(photo)) // the same picked photo again is skipped
        waitText("▶ 2:05")
        assertTrue(compose.onAllNodes(hasContentDescription("shot.png")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodes(hasContentDescription("clip.mp4")).fetchSemanticsNodes().isNotEmpty())
        // The third ✕ removes extra.jpg, leaving shot.png and clip.mp4 in that order for the
        // payload check.
        compose.onAllNodesWithText("✕")[2].performClick()
        until { vm.report.media.size == 2 }
        tap("게임 선택 (선택 안 함)")
        click("Alpha One")
        // The padding is expected to be trimmed in the sent title.
        type("제목", "  Black screen  ")
        type("무슨 일이 있었는지, 어떻게 재현되는지 알려 주세요.", "After the logo.")
        // A stale file in report-video is expected to be deleted once the send succeeds (checked
        // at the end).
        val leftover = File(ctx.cacheDir, "report-video/report-1.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        tap("제보 보내기")
        toast("제보를 보냈어요. 고마워요!")
        val r = stubs.reports().getJSONObject(0)
        assertEquals("Black screen" to "After the logo.", r.getString("title") to r.getString("body"))
        assertEquals("game", r.getString("categories"))
        assertEquals(vm.games.first { it.title == "Alpha One" }.slug, r.getString("game_slug"))
        assertTrue(org.json.JSONObject(r.getString("device")).getString("launcher").isNotEmpty())
        val files = r.getJSONArray("files")
        assertEquals(listOf("shot.png" to "image/png", "clip.mp4" to "video/mp4"),
            (0 until files.length()).map { files.getJSONObject(it).let { f -> f.getString("name") to f.getString("type") } })
        // The file size sent matches the 200000 bytes on disk, since the provider reports
        // bytes.size.
        assertEquals(200_000, files.getJSONObject(1).getInt("size"))
        assertTrue(vm.report.media.isEmpty() && vm.report.title == "" && !leftover.exists())
    }

    @Test
    fun oversizeVideoOfferDeclineCompressAndCancel() {
        val vm = openReport()
        // Only the claimed size exceeds the video limit; the file on disk keeps the default 2048
        // bytes.
        val big = pick("long.mp4", "video/mp4", size = BUG_REPORT_MAX_VIDEO + 1)
        vm.addReportMedia(listOf(big))
        waitText("영상이 너무 커요")
        assertTrue(has("영상이 300.0MB 예요", substring = true))
        // Cancelling the offer drops the video without adding it to the form.
        click("취소")
        until { vm.compressOffer == null && !has("영상이 너무 커요") }
        assertTrue(vm.report.media.isEmpty())
        vm.addReportMedia(listOf(big))
        waitText("압축해서 보내기")
        click("압축해서 보내기")
        // Robolectric's MediaExtractor/MediaCodec shadows cannot decode and re-encode: the app says why not.
        toast("영상을 압축하지 못했어요")
        assertTrue(!vm.compressing && vm.report.media.isEmpty())
        vm.addReportMedia(listOf(big))
        waitText("압축해서 보내기")
        // Holds all 64 Dispatchers.IO workers so the compress job stays running until the user cancels it.
        val hold = CountDownLatch(1); val busy = CountDownLatch(64)
        // Each coroutine counts down, then blocks on hold.
        repeat(64) { kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { busy.countDown(); hold.await() } }
        // Waits until every worker is taken before starting compression, so the job cannot run
        // ahead of the progress check.
        busy.await()
        click("압축해서 보내기")
        waitText("영상 압축 중"); waitText("0%")
        click("취소")
        // Releases the workers only after cancel, so the cancelled job's completion is what
        // produces the toast.
        hold.countDown()
        toast("압축을 취소했어요")
        assertTrue(!vm.compressing && vm.report.media.isEmpty())
    }

    @Test
    fun serverCodesAndExpiredSession() {
        val vm = openReport()
        // Setting state on the UI thread bypasses the title field, which refuses over-long input
        // outright, so the 121-character title reaches the send check.
        compose.runOnUiThread { vm.report.title = "t".repeat(121); vm.report.body = "b" }
        tap("제보 보내기")
        toast("제목은 120자까지 적을 수 있어요")
        compose.runOnUiThread { vm.report.title = "t" }
        // Eleven sends; the stub keeps the first ten and refuses the eleventh.
        repeat(11) { i ->
            compose.runOnUiThread { vm.report.title = "t$i"; vm.report.body = "b"; vm.sendReport() }
            // Waiting for each send to finish keeps the requests from overlapping.
            until { !vm.reportSending }
        }
        toast("오늘은 제보를 더 보낼 수 없어요 (하루 10건까지)")
        assertEquals(10, stubs.reports().length())
        // An expired token makes the next send return the user to the Login screen with an error.
        prefs.token = "expired"
        compose.runOnUiThread { vm.sendReport() }
        until { vm.screen == Screen.Login }
        assertEquals("다시 로그인해 주세요", vm.error)
    }

    /** A relay to the stub that resets any connection once it has carried 256 KiB upstream: a dropped upload. */
    private fun cuttingRelay() = java.net.ServerSocket(0).also { ss ->
        val port = java.net.URI(stubs.base).port
        // SO_LINGER on with a zero timeout makes close send a TCP reset instead of a normal
        // shutdown, so the client sees the connection drop.
        fun cut(vararg so: java.net.Socket) = so.forEach { runCatching { it.setSoLinger(true, 0); it.close() } }
        Thread {
            while (true) {
                // accept throws once the server socket is closed, which ends the relay loop.
                val c = try { ss.accept() } catch (e: Exception) { break }
                val s = java.net.Socket("127.0.0.1", port)
                // Downstream copies fully, then cuts both sockets.
                Thread { runCatching { s.getInputStream().copyTo(c.getOutputStream()) }; cut(c, s) }.start()
                Thread {
                    runCatching {
                        val buf = ByteArray(8192); var sent = 0
                        // Upstream forwards until 256 × 1024 = 262144 bytes have passed, then both
                        // sockets are reset.
                        while (sent < 256 * 1024) { val n = c.getInputStream().read(buf); if (n < 0) break; s.getOutputStream().write(buf, 0, n); sent += n }
                    }
                    cut(c, s)
                }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    @Test
    fun droppedUploadAsksForRetry() {
        val relay = cuttingRelay()
        // Set before openReport signs in, so that sign-in already finds the relay address.
        System.setProperty("launcher.api", "http://127.0.0.1:${relay.localPort}")
        val vm = openReport()
        // The 1 MiB upload is four times the relay's 256 KiB allowance, so it is cut partway.
        vm.addReportMedia(listOf(pick("clip.mp4", "video/mp4", ByteArray(1 shl 20))))
        until { vm.report.media.size == 1 }
        compose.runOnUiThread { vm.report.title = "t"; vm.report.body = "b" }
        tap("제보 보내기")
        toast("보내는 중에 끊겼어요. 다시 시도해 주세요", substring = true)
        // Progress above zero shows part of the upload was sent before the reset.
        assertTrue(vm.reportProgress > 0f && vm.report.title == "t") // it went out partly; the form is kept
        assertEquals(0, stubs.reports().length())
        // With the relay closed, the next attempt cannot connect at all, giving a different toast.
        relay.close()
        tap("제보 보내기")
        toast("서버에 연결하지 못했어요. 네트워크를 확인해 주세요")
    }

    @Test
    fun mediaLimits() {
        val vm = openReport()
        val cr = ctx.contentResolver
        // A non-image, non-video type is refused.
        assertEquals("사진이나 영상만 올릴 수 있어요", loadBugReportMedia(cr, pick("a.pdf", "application/pdf")).error)
        // An empty file is unreadable.
        assertEquals("파일을 읽을 수 없어요", loadBugReportMedia(cr, pick("e.png", "image/png", ByteArray(0))).error)
        assertEquals("사진은 10MB 까지만 올릴 수 있어요",
            loadBugReportMedia(cr, pick("b.png", "image/png", size = BUG_REPORT_MAX_IMAGE + 1)).error)
        // A blank display name falls back to "image", and an image exactly at the limit is
        // accepted.
        assertEquals("image", loadBugReportMedia(cr, pick(" ", "image/png", size = BUG_REPORT_MAX_IMAGE)).media?.name)
        val atMax = loadBugReportMedia(cr, pick("v.mp4", "video/mp4", size = BUG_REPORT_MAX_VIDEO))
        // A video exactly at the limit is accepted, with tooBigVideo left at 0.
        assertTrue(atMax.media != null && atMax.tooBigVideo == 0L)
        // One byte over the limit, tooBigVideo carries the claimed size instead of adding the
        // file.
        assertEquals(BUG_REPORT_MAX_VIDEO + 1, loadBugReportMedia(cr, pick("w.mp4", "video/mp4", size = BUG_REPORT_MAX_VIDEO + 1)).tooBigVideo)

        // Five photos go in at once, but only four are kept.
        vm.addReportMedia((1..5).map { pick("p$it.png", "image/png") })
        toast("사진·영상은 최대 4개까지예요")
        assertEquals(4, vm.report.media.size)
        val kept = File(ctx.cacheDir, "compressed.mp4").apply { writeText("x") }
        compose.runOnUiThread {
            vm.report.media.clear()
            vm.report.media += BugReportMedia(Uri.fromFile(kept), "c.mp4", "video/mp4", 1, true, 0, null)
            vm.removeReportMedia(5) // out of range: nothing happens
            vm.removeReportMedia(0)
        }
        // Removing the entry is expected to delete its file in the cache as well.
        assertTrue(vm.report.media.isEmpty() && !kept.exists())
        // Sizes are in MiB: 200 + 150 = 350 fits, but adding 60 gives 410, which passes the 400MB
        // cap the toast names, so only the first two stay.
        vm.addReportMedia(listOf(200L, 150L, 60L).map { pick("v$it.mp4", "video/mp4", size = it shl 20) })
        toast("한 번에 보낼 수 있는 용량(400MB)을 넘었어요")
        assertEquals(listOf("v200.mp4", "v150.mp4"), vm.report.media.map { it.name })
    }
}
