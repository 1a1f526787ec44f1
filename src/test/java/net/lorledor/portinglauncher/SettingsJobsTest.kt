/*
 * Drives the Settings tab and the periodic update worker under Robolectric against the Stubs
 * backend. It reads results back from the shadow NotificationManager and from WorkManager's unique
 * work named update-check. Helpers rewrite launcher.json in the backend's work folder, install
 * packages and store NAS records so that games look behind, then run UpdateWorker directly rather
 * than through its schedule. Notification ids 1, 2 and 3 hold the launcher update, the game
 * updates and the count badge. The last two tests call UpdateCheck's needsUpdate, updateKey and
 * syncBadge directly to pin down their rules.
 */
package net.lorledor.portinglauncher

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Settings tab, the periodic update check and its notifications, then their rules. */
@Config(qualifiers = "w400dp-h2000dp")
class SettingsJobsTest : AppTest() {
    /**
     * With order 2 this rule runs inside any rules of lower order, so the backend is up for the
     * whole test body and is torn down before them.
     */
    @get:Rule(order = 2) val stubs = Stubs()

    /**
     * A getter, so each use takes the shadow of the current context's NotificationManager rather
     * than one captured earlier.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private fun n(id: Int): Notification? = nm.getNotification(id)
    private fun title(id: Int) = n(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * Throws if nothing is posted under the id; true only when tapping the notification starts
     * MainActivity.
     */
    private fun opensMain(id: Int) =
        shadowOf(n(id)!!.contentIntent).savedIntent.component?.className == MainActivity::class.java.name
    /**
     * Blocks on the future and returns every WorkInfo under the unique name, including cancelled
     * ones.
     */
    private fun work(): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("update-check").get()
    /** Waits while letting the main looper's clock run (the view model's delays need it). */
    private fun untilTicking(c: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); c() }
    /**
     * The versionName stays 1.3.49 whatever the code, so the launcher title is expected to read
     * the same for 56 as for any other code.
     */
    private fun launcherVersion(vc: Int) = File(stubs.work, "launcher.json")
        .writeText("""{"versionCode": $vc, "versionName": "1.3.49", "url": "{base}/files/launcher.apk"}""")
    /**
     * Runs doWork on the test thread, skipping WorkManager's scheduling and its network
     * constraint.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<UpdateWorker>(ctx).build().doWork() }
    /**
     * Without this grant syncBadge posts nothing, as the badge test shows.
     */
    private fun grant() = shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Two NAS-installed games whose records carry a newer versionCode than the device has. */
    private fun twoGamesBehind() {
        installPackage("com.example.alphaone", 5)
        installPackage("com.example.betaone", 8)
        // Record codes 10 and 9 sit above the installed 5 and 8, so both games count as behind.
        prefs.putNasRecord("alpha-one", NasRecord("com.example.alphaone", 10, "", 0, 0, ""))
        prefs.putNasRecord("beta-one", NasRecord("com.example.betaone", 9, "", 0, 0, ""))
    }

    @Test
    fun settingsTabShowsMemberAndKeepsNotifyAndFrontend() {
        // Code 54 equals the running build, so no launcher update is offered.
        launcherVersion(54)
        val s = signIn(stubs)
        click("설정")
        waitText("업데이트 알림")
        assertTrue(has("테스터") && has("tester") && has("테"))
        // Signing in leaves exactly one periodic check: every 6 hours, and only with a connected
        // network.
        val w = work().single()
        assertEquals(WorkInfo.State.ENQUEUED, w.state)
        assertEquals(TimeUnit.HOURS.toMillis(6), w.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, w.constraints.requiredNetworkType)
        // The switch starts on; this click turns notifications off, which is expected to cancel
        // the scheduled work.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        untilTicking { !prefs.notifyEnabled }
        assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
        click("Pegasus")
        untilTicking { prefs.frontend == "pegasus" }
        s.close()

        // A fresh launch must restore the stored frontend and must not re-enqueue the work while
        // notifications stay off; isFinished covers CANCELLED.
        val again = launch()
        untilTicking { vm(again).screen == Screen.List }
        click("설정")
        waitText("업데이트 알림")
        assertEquals("pegasus", vm(again).frontendKey)
        assertTrue(work().all { it.state.isFinished })
        compose.onNode(isToggleable()).assertIsOff().performClick()
        untilTicking { prefs.notifyEnabled }
        assertTrue(work().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun workerNoticesLauncherAndGameUpdatesOnce() {
        // Here launcherVersion is not called, and the test expects an update to 1.3.49 from the
        // launcher.json the backend already serves.
        grant()
        prefs.token = stubs.token("tester")
        twoGamesBehind()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("똘츄런처 1.3.49 업데이트", title(1))
        assertEquals("게임 2개에 업데이트가 있어요", title(2))
        assertEquals("Alpha One, Beta One · 런처에서 업데이트를 눌러 주세요.",
            n(2)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The badge number counts both games that are behind.
        assertEquals(2, n(3)!!.number)
        assertTrue(opensMain(1) && opensMain(2) && opensMain(3))

        // The same launcher and the same game updates are not announced again; the badge stays.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        runWorker()
        assertNull(n(1))
        assertNull(n(2))
        assertEquals(2, n(3)!!.number)

        // A newer launcher, and a new Beta One APK on the NAS: only those are announced.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        launcherVersion(56)
        // Moving Beta One's APK mtime two minutes ahead changes only that game's scan, so only
        // Beta One is announced again.
        File(stubs.work, "nas/ports/@APKS/beta-one.apk").setLastModified(System.currentTimeMillis() + 120_000)
        runWorker()
        assertEquals("똘츄런처 1.3.49 업데이트", title(1))
        assertEquals("Beta One 업데이트가 있어요", title(2))

        // Both games updated: the badge count falls to 0 and the badge goes away.
        installPackage("com.example.alphaone", 10)
        installPackage("com.example.betaone", 9)
        runWorker()
        assertNull(n(3))
    }

    @Test
    fun workerDoesNothingWithNotificationsOffOrSignedOutOrAtVersion54() {
        grant()
        twoGamesBehind()
        prefs.token = stubs.token("tester")
        // With notifications off, and then with no token, the run still reports success but posts
        // nothing.
        prefs.notifyEnabled = false
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(nm.allNotifications.isEmpty())
        prefs.notifyEnabled = true
        prefs.token = null
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(nm.allNotifications.isEmpty())
        // Nothing is recorded as announced for the launcher while signed out.
        assertNull(prefs.notified("launcher"))
        // The running build is 54: a launcher of 54 is no update.
        prefs.token = stubs.token("tester")
        launcherVersion(54)
        runWorker()
        // At 54 no launcher notification appears, but both games are still behind, so the badge
        // shows 2.
        assertNull(n(1))
        assertEquals(2, n(3)!!.number)
    }

    @Test
    fun needsUpdateAndUpdateKeyRules() {
        fun f(g: NasGroup, rel: String, size: Long, mtime: Long) = NasFile(g, rel, "u/$rel", size, mtime, "e")
        val apk = f(NasGroup.Apk, "a.apk", 50, 100)
        val data = listOf(f(NasGroup.Data, "d.bin", 7, 200))
        val sc = NasScan(apk, emptyList(), data, null)
        // The record matches the scan exactly: href a.apk, mtime 100, size 50 and the scan's
        // fingerprint.
        val rec = NasRecord("p", 10, "a.apk", 100, 50, sc.fingerprint)
        // Not installed (null) means no update; installed 10 against record 10 means none; 9 means
        // one.
        assertFalse(UpdateCheck.needsUpdate(rec, sc, null))
        assertFalse(UpdateCheck.needsUpdate(rec, sc, 10))
        assertTrue(UpdateCheck.needsUpdate(rec, sc, 9))
        assertTrue(UpdateCheck.needsUpdate(rec.copy(dataFingerprint = ""), sc, 9))
        // With versionCode 0 and an empty fingerprint, even a size of 1 against the scanned 50
        // gives no update.
        assertFalse(UpdateCheck.needsUpdate(rec.copy(versionCode = 0, apkSize = 1, dataFingerprint = ""), sc, 1))
        // At equal versions, any change in href, mtime or size from the scanned APK counts as an
        // update.
        for (r in listOf(rec.copy(apkHref = "b.apk"), rec.copy(apkMtime = 101), rec.copy(apkSize = 51)))
            assertTrue(UpdateCheck.needsUpdate(r, sc, 10))
        // With no APK in the scan, the size difference is ignored.
        assertFalse(UpdateCheck.needsUpdate(rec.copy(apkSize = 51), NasScan(null, emptyList(), data, null), 10))
        val newData = NasScan(apk, emptyList(), listOf(f(NasGroup.Data, "d.bin", 7, 300)), null)
        // The data file's mtime moves from 200 to 300, so the fingerprint changes.
        assertTrue(UpdateCheck.needsUpdate(rec, newData, 10))
        // An empty data list gives no update even though its fingerprint differs from the
        // record's.
        assertFalse(UpdateCheck.needsUpdate(rec, NasScan(apk, emptyList(), emptyList(), null), 10))
        // The same files in another order give the same fingerprint.
        val two = listOf(f(NasGroup.Obb, "o.obb", 1, 1), data[0])
        // One scan takes the files in its second list, the other takes them reversed in its third;
        // the fingerprint must not differ.
        assertEquals(NasScan(apk, two, emptyList(), null).fingerprint, NasScan(apk, emptyList(), two.reversed(), null).fingerprint)

        // The key is APK mtime, size and fingerprint joined by pipes: 100|50|fingerprint; with no
        // APK it starts 0|0.
        assertEquals("100|50|${sc.fingerprint}", UpdateCheck.updateKey(sc))
        assertEquals("0|0|${sc.fingerprint}", UpdateCheck.updateKey(NasScan(null, emptyList(), data, null)))
        assertNotEquals(UpdateCheck.updateKey(sc), UpdateCheck.updateKey(newData))
    }

    @Test
    fun syncBadgeShowsCountClearsAtZeroAndNeedsPermission() {
        // No permission yet, so nothing is posted.
        UpdateCheck.syncBadge(ctx, 2)
        assertNull(n(3))
        grant()
        UpdateCheck.syncBadge(ctx, 2)
        assertEquals(2, n(3)!!.number)
        assertEquals("업데이트 2개", title(3))
        assertTrue(opensMain(3))
        UpdateCheck.syncBadge(ctx, 5)
        assertEquals(5, n(3)!!.number)
        // Raising the count updates the same id rather than adding another notification.
        assertEquals(1, nm.allNotifications.size)
        // A negative count leaves the badge at 5.
        UpdateCheck.syncBadge(ctx, -1)
        assertEquals(5, n(3)!!.number)
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Count 0 removes the badge even after the permission is denied.
        UpdateCheck.syncBadge(ctx, 0)
        assertNull(n(3))
    }
}
