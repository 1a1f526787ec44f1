/*
 * Runs the sign-in flows through MainActivity and MainViewModel under Robolectric against the
 * Stubs backend. The flows covered are a start from a stored token, an offline start from cache,
 * the post-update toast, password login, signup checks, social login by return link, logout, and a
 * 401 from later calls. returnLink reads the backend's 302 Location for a provider, and deliver
 * hands that link to a running activity as an ACTION_VIEW intent. untilTicking idles the main
 * looper in 10 ms steps inside compose.waitUntil, so results that IO threads post back to the main
 * thread get applied.
 */
package net.lorledor.portinglauncher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sign-in jobs through MainActivity's screens against the stand-ins, then their rules. */
@Config(qualifiers = "w400dp-h2000dp")
class SignInJobsTest : AppTest() {
    /**
     * With order 2 this rule runs inside any rules of lower order, so the backend is up for the
     * whole test body and is torn down before them.
     */
    @get:Rule(order = 2) val stubs = Stubs()

    /** Waits for [c], letting the main looper run what the IO threads posted back to it. */
    private fun untilTicking(ms: Long = 15_000, c: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); c() }

    /** No launcher update on offer, so no modal dialog covers the list. */
    private fun noLauncherUpdate() =
        File(stubs.work, "launcher.json").writeText("""{"versionCode": 54, "versionName": "1.3.48", "url": "{base}/files/launcher.apk"}""")

    /** The app's return link, as the stand-in's sign-in page redirects to it. */
    private fun returnLink(provider: String, error: String? = null): String {
        // An error code, when given, is added as an error query parameter, so the redirect carries
        // it back in the app link.
        val c = URL("${stubs.base}/portal/auth/$provider?app=1" + (error?.let { "&error=$it" } ?: ""))
            .openConnection() as HttpURLConnection
        // Redirects must not be followed, so the test can read the 302 and its Location header
        // itself.
        c.instanceFollowRedirects = false
        try {
            assertEquals(302, c.responseCode)
            return c.getHeaderField("Location")
        } finally { c.disconnect() }
    }

    /**
     * Goes through onNewIntent, as when the link reaches an activity that is already running.
     */
    private fun deliver(s: ActivityScenario<MainActivity>, link: String) = s.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * True only on the List screen with at least one game loaded.
     */
    private fun listed(s: ActivityScenario<MainActivity>) = vm(s).screen == Screen.List && vm(s).games.isNotEmpty()

    @Test
    fun startFollowsTheStoredToken() {
        val s = signIn(stubs)
        assertTrue(vm(s).games.any { it.slug == "alpha-one" })
        s.close()
        prefs.token = stubs.token("waiter")
        val p = launch()
        // An unapproved member's token leads to the Pending screen.
        untilTicking { vm(p).screen == Screen.Pending }
        waitText("관리자 승인을 기다리고 있어요")
        p.close()
        // A token the backend does not know sends the app to Login and is removed from prefs.
        prefs.token = "expired-token"
        val r = launch()
        untilTicking { vm(r).screen == Screen.Login }
        assertNull(prefs.token)
    }

    @Test
    fun startWithoutNetworkShowsTheCachedList() {
        signIn(stubs).close()
        // The port was free and is closed again by use, so every API call fails to connect; the
        // list must come from what the earlier sign-in cached.
        System.setProperty("launcher.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val s = launch()
        untilTicking { listed(s) }
        assertTrue(vm(s).offline)
        assertEquals("tester", vm(s).member?.username)
        waitText("Alpha One")
    }

    @Test
    fun updatedToastOnlyForLastSeen1To53AndOnce() {
        val text = "런처가 업데이트되었어요 (v1.3.48)"
        // Only a last seen version from 1 to 53 yields the toast; 0, 54 and 55 give none.
        for ((saved, shown) in listOf(0 to false, 1 to true, 53 to true, 54 to false, 55 to false)) {
            prefs.lastSeenVersion = saved
            assertEquals("last seen $saved", if (shown) text else null, MainViewModel(ctx).toast)
        }
        prefs.lastSeenVersion = 53
        val first = launch()
        untilTicking { lastToast() == text }
        first.close()
        // The second launch must not show it again, so the toast count stays the same.
        val count = ShadowToast.shownToastCount()
        launch()
        waitText("로그인")
        compose.waitForIdle()
        assertEquals(count, ShadowToast.shownToastCount())
    }

    @Test
    fun wrongPasswordIsRefusedAndPendingMemberWaitsUntilApproved() {
        launch()
        waitText("로그인")
        type("아이디", "waiter")
        type("비밀번호", "wrong-pass")
        click("로그인")
        waitText("아이디나 비밀번호가 맞지 않아요")
        // Matching on text plus a set-text action picks the password field itself; replacement
        // clears the wrong value before typing.
        compose.onNode(hasText("비밀번호") and hasSetTextAction()).performTextReplacement("password123")
        click("로그인")
        waitText("관리자 승인을 기다리고 있어요")
        // Before approval, refresh shows a toast and stays on the waiting screen; after approve it
        // reaches the list.
        click("새로고침")
        untilTicking { lastToast() == "아직 승인 대기 중이에요" }
        stubs.approve("waiter")
        click("새로고침")
        waitText("Alpha One")
    }

    @Test
    fun pendingLogoutGoesBackToLogin() {
        // A pending member's token leads straight to the waiting screen, where logout must clear
        // the token.
        prefs.token = stubs.token("waiter")
        val s = launch()
        waitText("관리자 승인을 기다리고 있어요")
        click("로그아웃")
        untilTicking { vm(s).screen == Screen.Login }
        waitText("카카오로 로그인")
        untilTicking { prefs.token == null }
    }

    @Test
    fun signupOfANewMemberWaitsForApproval() {
        val s = launch()
        waitText("회원가입")
        click("회원가입")
        waitText("가입 신청")
        type("아이디", "newbie")
        type("이름", "새회원")
        type("비밀번호", "password123")
        type("비밀번호 확인", "password123")
        click("가입 신청")
        waitText("관리자 승인을 기다리고 있어요")
        assertEquals("newbie", vm(s).member?.username)
        assertTrue(has("새회원"))
    }

    @Test
    fun signupChecksServerCodesAndBusyTaps() {
        val s = launch()
        untilTicking { vm(s).screen == Screen.Login }
        val vm = vm(s)
        // Each case fails a local check: error is set at once and busy stays false, since no
        // request is made.
        val checks = listOf(
            listOf(" ", "이름", "password123", "password123") to "아이디를 입력해 주세요",
            listOf("abc", " ", "password123", "password123") to "이름을 입력해 주세요",
            listOf("abc", "이름", "pass123", "pass123") to "비밀번호는 8자 이상이어야 해요",
            listOf("abc", "이름", "password123", "password124") to "비밀번호 확인이 달라요",
        )
        for ((a, msg) in checks) {
            vm.signup(a[0], a[1], a[2], a[3])
            assertEquals(msg, vm.error)
            assertFalse(vm.busy)
        }
        // A taken username and a badly formed one are refused by the backend; the test waits for
        // each message and for busy to clear.
        vm.signup("tester", "이름", "password123", "password123")
        untilTicking { vm.error == "이미 쓰고 있는 아이디예요" }
        untilTicking { !vm.busy }
        vm.signup("Bad Id", "이름", "password123", "password123")
        untilTicking { vm.error == "아이디는 영문 소문자·숫자·.·_·- 로 2~31자예요" }
        untilTicking { !vm.busy }
        // A second tap while the first login runs is ignored.
        vm.login("tester", "password123")
        assertTrue(vm.busy)
        vm.login("tester", "wrong-pass")
        untilTicking { listed(s) && !vm.busy }
        assertNull(vm.error)
    }

    @Test
    fun socialButtonsOpenThePortalAndTheReturnLinkSignsIn() {
        val s = launch()
        waitText("카카오로 로그인")
        // Drains intents started earlier, so the next one read comes from the click.
        while (nextStarted() != null) Unit
        click("카카오로 로그인")
        val k = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, k.action)
        assertEquals("${stubs.base}/portal/auth/kakao?app=1", k.dataString)
        click("구글로 로그인")
        assertEquals("${stubs.base}/portal/auth/google?app=1", nextStarted()!!.dataString)
        // Warm path: the return link reaches the running activity.
        deliver(s, returnLink("kakao"))
        untilTicking { listed(s) }
        assertEquals("social_kakao", vm(s).member?.username)
        s.close()
        // Clearing the token first means the cold start can sign in only through the link in the
        // launch intent.
        prefs.token = null
        val cold = launch(
            Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(returnLink("google"))))
        untilTicking { listed(cold) }
        assertEquals("social_google", vm(cold).member?.username)
        assertEquals("Google 사용자", vm(cold).member?.name)
    }

    @Test
    fun socialErrorCodesShowTheirMessages() {
        val s = launch()
        waitText("카카오로 로그인")
        // Each error link, including a token the backend rejects, leaves the Login screen with its
        // own message.
        for ((link, msg) in listOf(
            returnLink("kakao", "blocked") to "이용이 제한된 계정이에요",
            returnLink("google", "disabled") to "구글 로그인이 아직 설정되지 않았어요",
            returnLink("kakao", "disabled") to "카카오 로그인이 아직 설정되지 않았어요",
            returnLink("google", "server_error") to "구글 로그인에 실패했어요. 다시 시도해 주세요",
            "portinglauncher://auth?token=not-a-token&provider=kakao" to "로그인에 실패했어요. 다시 시도해 주세요",
        )) {
            deliver(s, link)
            waitText(msg)
            assertEquals(Screen.Login, vm(s).screen)
        }
        // None of those links stores a token.
        assertNull(prefs.token)
        // A denied error ends with no message shown.
        deliver(s, returnLink("kakao", "denied"))
        untilTicking { vm(s).error == null }
        assertEquals(Screen.Login, vm(s).screen)
    }

    @Test
    fun logoutInSettingsResetsEverything() {
        // Keeps a launcher update dialog from covering the screen.
        noLauncherUpdate()
        val s = signIn(stubs)
        val vm = vm(s)
        // Loads the NAS state, kit and roms and fills a report title, so the checks below can show
        // that logout resets each one.
        untilTicking { vm.nas != null && !vm.refreshing }
        vm.selectTab(MainTab.Kit)
        untilTicking { vm.kit != null }
        vm.selectTab(MainTab.Roms)
        untilTicking { vm.roms.isNotEmpty() }
        vm.report.title = "제목"
        click("설정")
        waitText("로그아웃")
        click("로그아웃")
        untilTicking { vm.screen == Screen.Login }
        waitText("카카오로 로그인")
        assertTrue(vm.games.isEmpty() && vm.roms.isEmpty())
        assertNull(vm.kit)
        assertNull(vm.nas)
        assertNull(vm.member)
        assertEquals("", vm.report.title)
        // Logout also returns the tab to Games.
        assertEquals(MainTab.Games, vm.tab)
        untilTicking { prefs.token == null }
    }

    @Test
    fun a401FromAnyLaterCallReturnsToLogin() {
        noLauncherUpdate()
        val s = signIn(stubs)
        val vm = vm(s)
        // Each of these calls must, on a 401, end on Login with the same message, no token and no
        // games.
        val calls = listOf<() -> Unit>({ vm.loadGames(true) }, { vm.loadKit(true) }, { vm.loadRoms(true) }, { vm.refreshMe() })
        for ((i, call) in calls.withIndex()) {
            // The previous pass logged out, so sign in again before the next call.
            if (i > 0) vm.login("tester", "password123")
            untilTicking { listed(s) && !vm.refreshing && !vm.busy }
            // The backend does not know this token, so the next call is answered with 401.
            prefs.token = "revoked"
            call()
            untilTicking { vm.screen == Screen.Login }
            assertEquals("다시 로그인해 주세요", vm.error)
            assertNull(prefs.token)
            assertTrue(vm.games.isEmpty())
        }
    }
}
