package net.lorledor.portinglauncher

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Base of the app tests: a fresh view-model factory, a test WorkManager, and MainActivity started on demand. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule(order = 0) val vmReset = VmFactoryReset()
    @get:Rule(order = 1) val workInit = object : ExternalResource() {
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
    @get:Rule(order = 3) val compose = createEmptyComposeRule()

    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val prefs: Prefs get() = Prefs(ctx)

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: android.content.Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenarios += it }

    /** A started activity left open keeps its screen running into the next test, which then never settles. */
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /** The activity's view model (the one its screens use). */
    fun vm(s: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        s.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Stores a session token for [user] and starts the app; waits for the list screen. */
    fun signIn(stubs: Stubs, user: String = "tester"): ActivityScenario<MainActivity> {
        prefs.token = stubs.token(user)
        val s = launch()
        compose.waitUntil(15_000) { vm(s).screen == Screen.List && vm(s).games.isNotEmpty() }
        return s
    }

    /** The next activity the app started (browser, installer, settings, a game), or null. */
    fun nextStarted(): android.content.Intent? = org.robolectric.Shadows.shadowOf(ctx).nextStartedActivity

    fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    /** Marks a package as installed on the device, as the system installer would. */
    fun installPackage(pkg: String, versionCode: Long, versionName: String = "$versionCode") {
        val info = android.content.pm.PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode
            this.versionName = versionName
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg }
        }
        org.robolectric.Shadows.shadowOf(ctx.packageManager).installPackage(info)
    }

    /** Clicks [label] inside the card or row tagged [tag]. */
    fun tap(tag: String, label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag(tag)) and hasClickAction()).performClick()

    fun rowHas(tag: String, text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) and hasAnyAncestor(hasTestTag(tag))).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the clickable node that shows [text]. */
    fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    fun waitText(text: String, substring: Boolean = false, ms: Long = 15_000) = until(ms) { has(text, substring) }

    /** Waits while running the main looper (a coroutine resuming on Main needs it). */
    fun until(ms: Long = 15_000, c: () -> Boolean) =
        compose.waitUntil(ms) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); c() }

    /** The activity goes to the background and comes back (onResume). */
    fun resume(s: ActivityScenario<MainActivity>) {
        s.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        s.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
    }

    /** All-files access granted or refused, as the system settings screen would set it. */
    fun access(on: Boolean) {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sd")
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            "android:manage_external_storage", ctx.applicationInfo.uid, ctx.packageName, if (on) 0 else 2)
    }
}
