package net.lorledor.portinglauncher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
    private val prefs: Prefs,
    private val api: Api,
    private val report: BugReportForm,
) : AndroidViewModel(application) {
    private var started = false

    // ── auth flow ──
    /** OAuth login returned (Kakao or Google). A null or blank token means sign-in did not complete. */
    fun onKakaoResult(token: String?, errorCode: String?, provider: String?) {
        // Any provider other than "google", null included, is labelled Kakao.
        val provName = if (provider == "google") "구글" else "카카오"
        if (token.isNullOrBlank()) {
            start()
            when (errorCode) {
                "denied" -> setError(null) // quiet cancel — nothing to show
                "blocked" -> setError("이용이 제한된 계정이에요")
                "disabled" -> setError("$provName 로그인이 아직 설정되지 않았어요")
                else -> setError("$provName 로그인에 실패했어요. 다시 시도해 주세요")
            }
            return
        }
        started = true
        prefs.token = token
        setError(null)
        setBusy(true)
        viewModelScope.launch {
            try {
                val me = withContext(Dispatchers.IO) { api.me() }
                setMember(me)
                if (me.status == "approved") {
                    setScreen(Screen.List)
                    loadGames(false)
                    checkLauncher(true)
                } else setScreen(Screen.Pending)
            } catch (e: Exception) {
                // A 401 here means the stored token was rejected, so it is dropped and the user
                // goes back to Login rather than reusing it on the next launch.
                if (e is ApiException && e.status == 401) {
                    prefs.token = null
                    setScreen(Screen.Login)
                    setError("로그인에 실패했어요. 다시 시도해 주세요")
                } else {
                    setError(message(e))
                    // Other failures keep the token. Only the Boot screen is left; any other
                    // screen stays, with the error shown.
                    if (getScreen() == Screen.Boot) setScreen(Screen.Login)
                }
            }
            setBusy(false)
        }
    }

    fun gotoSignup() {
        setError(null)
        setScreen(Screen.Signup)
    }

    fun gotoLogin() {
        setError(null)
        setScreen(Screen.Login)
    }

    fun login(username: String, password: String) {
        // The password is neither trimmed nor blank-checked, so spaces count as input.
        if (username.isBlank() || password.isEmpty()) {
            setError("아이디와 비밀번호를 입력해 주세요")
            return
        }
        authCall { api.login(username.trim(), password) }
    }

    /** 가입 — 승인 전이면 보류 화면으로 간다. */
    fun signup(username: String, name: String, password: String, confirm: String) {
        when {
            username.isBlank() -> setError("아이디를 입력해 주세요")
            name.isBlank() -> setError("이름을 입력해 주세요")
            password.length < 8 -> setError("비밀번호는 8자 이상이어야 해요")
            password != confirm -> setError("비밀번호 확인이 달라요")
            else -> authCall { api.signup(username.trim(), name.trim(), password) }
        }
    }

    private fun authCall(block: () -> AuthResult) {
        // Repeat taps are ignored while a call is in flight. Busy is cleared after the catch, so
        // it resets on failure too.
        if (getBusy()) return
        setBusy(true)
        setError(null)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { block() }
                // The token is stored even for a pending member, so refreshMe can later call me()
                // with it.
                prefs.token = result.token
                setMember(result.member)
                if (result.member.status == "approved") {
                    setScreen(Screen.List)
                    loadGames(false)
                    checkLauncher(true)
                } else setScreen(Screen.Pending)
            } catch (e: Exception) {
                setError(message(e))
            }
            setBusy(false)
        }
    }

    fun refreshMe() {
        if (getBusy()) return
        setBusy(true)
        viewModelScope.launch {
            try {
                val me = withContext(Dispatchers.IO) { api.me() }
                setMember(me)
                if (me.status == "approved") {
                    setScreen(Screen.List)
                    loadGames(false)
                    checkLauncher(true)
                } else setToast("아직 승인 대기 중이에요")
            } catch (e: Exception) {
                onApiError(e)
            }
            setBusy(false)
        }
    }

    fun logout() {
        // The logout request goes out only when a token is stored. The local reset below happens
        // at once and does not wait for it.
        if (prefs.token != null) viewModelScope.launch(Dispatchers.IO) { api.logout() }
        viewModelScope.launch {
            delay(300) // give the logout request a moment before the token is cleared
            prefs.token = null
        }
        setMember(null)
        setGames(emptyList())
        setError(null)
        setScreen(Screen.Login)
        resetRoms()
        report.clear()
        setTab(MainTab.Games)
        setKit(null)
        setKitSystem(null)
        applyNas(null)
    }

    /** API 401 = 토큰·세션 만료 → 로그인으로 되돌린다. 나머지는 일회성 토스트. */
    private fun onApiError(e: Exception) {
        // This is the same reset as logout, but the token is cleared at once and an error is left
        // on the Login screen.
        if (e is ApiException && e.status == 401) {
            prefs.token = null
            setMember(null)
            setGames(emptyList())
            setScreen(Screen.Login)
            resetRoms()
            report.clear()
            setTab(MainTab.Games)
            setKit(null)
            setKitSystem(null)
            applyNas(null)
            setError("다시 로그인해 주세요")
        } else {
            setToast(message(e))
        }
    }

    /**
     * Unknown codes are shown raw, and any non-API exception is treated as a connection failure.
     */
    private fun message(e: Throwable): String = when (e) {
        is ApiException -> when (e.code) {
            "invalid" -> "아이디나 비밀번호가 맞지 않아요"
            "pending" -> "아직 관리자 승인을 기다리고 있어요"
            "username" -> "아이디는 영문 소문자·숫자·.·_·- 로 2~31자예요"
            "name" -> "이름을 입력해 주세요"
            "short" -> "비밀번호는 8자 이상이어야 해요"
            "taken" -> "이미 쓰고 있는 아이디예요"
            "limited" -> "시도가 너무 많아요. 잠시 뒤에 다시 해 주세요"
            else -> "문제가 생겼어요 (${e.code})"
        }
        else -> "서버에 연결하지 못했어요. 네트워크를 확인해 주세요"
    }
}
