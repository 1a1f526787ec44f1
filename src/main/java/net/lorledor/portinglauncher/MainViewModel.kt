/*
 * Holds the launcher's screen state as Compose snapshot state and drives it from coroutines in
 * viewModelScope: sign-in and session checks, the game list with an offline fallback to cached
 * JSON, NAS scans and installs over a WebDAV client, kit apps and BIOS files, ROM downloads and
 * folder tidying, and bug reports with attached media. Network and disk work runs under
 * Dispatchers.IO, while results are written back to fields that the UI reads directly, such as
 * screen, games, nasStates and the progress maps. Counters such as installTick, kitTick and
 * romTick are read inside status functions only so that bumping them makes Compose recompute those
 * results. Work that needs storage or install permission is parked in pendingNas, pendingRom,
 * pendingKitBios or pendingInstall, then resumed by onResume or onStoragePermissionResult. start
 * must run before the rest, and a 401 from any feature funnels into onApiError, which clears the
 * session and returns to Login.
 */
package net.lorledor.portinglauncher

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checked before each picked item in addReportMedia and again when a compressed video comes back
 * in startCompress, so neither path can push the attachment list past this count.
 */
const val REPORT_MAX_FILES = 4          // 사진·영상 최대 개수
/**
 * Compared against the sum of sizes already attached plus the incoming item; the 400L literal
 * keeps the product in Long, so 419,430,400 bytes is computed without Int overflow.
 */
const val REPORT_MAX_TOTAL = 400L * 1024 * 1024   // 한 번에 보낼 수 있는 첨부 합계 최대 용량(400MB)

/** Largest video a report can carry, 300MB. */
const val REPORT_VIDEO_MAX = 300L * 1024 * 1024

/**
 * Extends AndroidViewModel for the Application context; every activity start below goes through
 * that context, which is why each Intent gets FLAG_ACTIVITY_NEW_TASK.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val app: Application = app
    val prefs = Prefs(app)
    /**
     * The token is read through a lambda on each request rather than captured once, so setting or
     * clearing prefs.token later changes what subsequent calls send.
     */
    val api = Api { prefs.token }
    /**
     * Null until applyNas builds a client from a NAS config; NAS, ROM and cover code returns early
     * or reports an error while it is null, and scans compare against it to tell whether their
     * result still belongs to the current connection.
     */
    internal var dav: Dav? = null

    /**
     * Set by start and by a successful social login so the boot sequence in start runs at most
     * once per ViewModel.
     */
    private var started = false

    /**
     * Starts at Boot and stays there until start or a social sign-in result picks Login, Pending
     * or List.
     */
    var screen by mutableStateOf<Screen>(Screen.Boot)
        private set
    var member by mutableStateOf<Member?>(null)
        private set
    var games by mutableStateOf<List<Game>>(emptyList())
        private set
    var offline by mutableStateOf(false)        // 캐시로 목록 표시 중
        private set
    // 보기방식: true=타일형 / false=이미지형.
    var tileView by mutableStateOf(prefs.tileView)
        private set
    /**
     * Each choose* setter updates the observable field and writes the same value to prefs, so the
     * choice survives a restart through the field's initializer.
     */
    fun chooseTileView(v: Boolean) { tileView = v; prefs.tileView = v }
    var sortMode by mutableStateOf(prefs.sortMode)
        private set
    fun chooseSortMode(v: String) { sortMode = v; prefs.sortMode = v }
    // 시리즈·번호 묶음
    var groupSeries by mutableStateOf(prefs.groupSeries)
        private set
    fun chooseGroupSeries(v: Boolean) { groupSeries = v; prefs.groupSeries = v }
    var busy by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)     // pull-to-refresh 표시용
        private set
    var gamesError by mutableStateOf<String?>(null)  // 목록 로드 실패 사유
        private set
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)
    var launcherUpdate by mutableStateOf<LauncherInfo?>(null)
    var launcherUpdateModal by mutableStateOf(false)  // 강제 설치 모달
    var needPermission by mutableStateOf(false)
    /**
     * The APK file and optional slug whose install waited for the unknown-sources permission;
     * onResume replays it once canRequestPackageInstalls turns true, and dismissPermission drops
     * it.
     */
    internal var pendingInstall: Pair<File, String?>? = null
    /**
     * Slug and dataOnly flag of a NAS install held back until storage access is granted; replayed
     * by onResume or onStoragePermissionResult and cleared by storageDialogDismissed.
     */
    internal var pendingNas: Pair<String, Boolean>? = null
    internal var lastLauncherCheck = 0L          // 마지막 버전 확인 시각
    /**
     * Bumped after installs, loads and resume; status functions read it without using the value so
     * Compose re-runs them when it changes.
     */
    var installTick by mutableIntStateOf(0)
        internal set
    /**
     * Download progress from 0 to 1, keyed by GameFile id or by launcher_ plus a version code; the
     * presence of a key doubles as the already-running guard.
     */
    val progress = mutableStateMapOf<String, Float>()

    // ── 백업(NAS) ──

    var nas by mutableStateOf<NasConfig?>(null)
        private set
    /**
     * Per-slug scan result shown in the list; cleared whenever the NAS config or client changes,
     * since results from another connection no longer apply.
     */
    val nasStates = mutableStateMapOf<String, NasState>()
    val nasProgress = mutableStateMapOf<String, NasProgress>()   // 현재 백업/복원 진행
    var storageDialog by mutableStateOf(false)
        private set
    /**
     * Slugs for which resumeNasData already started an automatic data-only install, so it is
     * attempted once; a user-started full install removes the slug again.
     */
    private val autoDataTried = HashSet<String>()
    /**
     * Slug to cover URL found on the NAS; an empty string records that the lookup ran and found
     * nothing, so it is not repeated. Accessed under its own monitor because thumbFor runs in
     * callers' coroutines while applyNas clears it.
     */
    private val coverCache = HashMap<String, String>()

    // ── 목록 썸네일 비트맵 캐시 ──


    // ── 버그리포트 ──

    var tab by mutableStateOf(MainTab.Games)
        private set

    /**
     * A stored version in 1..53 shows the update toast; any other stored value stays silent.
     * Writing 54 right after means the toast appears only on the first launch that sees the older
     * value.
     */
    init {
        // 이전 버전에서 업데이트된 경우 한 번 알린다
        val saved = prefs.lastSeenVersion
        if (saved in 1..53) toast = "런처가 업데이트되었어요 (v1.3.48)"
        prefs.lastSeenVersion = 54
    }
    /**
     * Remembered when entering the Report tab from another tab, so closeReport returns there
     * rather than to a fixed tab.
     */
    private var tabBeforeReport = MainTab.Games   // 리포트 탭에서 돌아갈 곳

    var kit by mutableStateOf<KitData?>(null)
        private set
    var kitLoading by mutableStateOf(false)
        private set
    var kitError by mutableStateOf<String?>(null)
        private set
    var kitSystem by mutableStateOf<String?>(null)   // 선택된 시스템 섹션
        private set
    val kitProgress = mutableStateMapOf<String, Float>()   // 다운+설치 진행
    var kitTick by mutableIntStateOf(0)
        private set
    /**
     * Time of the last successful kit fetch; selectTab forces a reload once more than 30 seconds
     * have passed since it.
     */
    private var kitLoadedAt = 0L

    var notifyEnabled by mutableStateOf(prefs.notifyEnabled)
        private set
    /**
     * Three permits shared by every per-game scan coroutine from scanAllNas, so a long game list
     * runs no more than three NAS scans at once.
     */
    private val scanGate = Semaphore(3)   // 스캔 최대 3개 병렬

    // ── 프론트엔드 ROM ──

    var roms by mutableStateOf<List<RomPlatform>>(emptyList())
        private set
    var romError by mutableStateOf<String?>(null)
        private set
    var romsLoading by mutableStateOf(false)
        private set
    /**
     * Keyed by romKey; presence also blocks a second download or a delete of the same ROM while it
     * runs.
     */
    val romProgress = mutableStateMapOf<String, NasProgress>()   // 파일별 진행
    var romTick by mutableIntStateOf(0)
        internal set
    var romFolder by mutableStateOf<String?>(null)           // 스캔된 frontend 폴더
        private set
    /**
     * romsLoaded lets loadRoms skip repeat fetches unless forced; romsLoadedAt drives the
     * 30-second refresh in selectTab.
     */
    private var romsLoaded = false
    private var romsLoadedAt = 0L
    /**
     * ROM download held back until storage access is granted, replayed the same way as pendingNas.
     */
    private var pendingRom: Pair<RomPlatform, RomGame>? = null
    var frontendKey by mutableStateOf(prefs.frontend)
        private set

    var exportRunning by mutableStateOf(false)
        internal set
    var exportStatus by mutableStateOf("")
        internal set
    var exportFraction by mutableStateOf(0f)
        internal set
    var exportReport by mutableStateOf<ExportReport?>(null)
    var tidyRunning by mutableStateOf(false)
        private set
    var tidyResult by mutableStateOf<String?>(null)

    /**
     * Falls back to internal filesDir when getExternalFilesDir returns null, for example when
     * shared storage is unavailable.
     */
    internal fun downloadDir(): File = File(app.getExternalFilesDir(null) ?: app.filesDir, "downloads")

    /**
     * Boot sequence: clean leftover APKs, then route by token — none goes to Login, an approved
     * member to the list, anyone else to Pending.
     */
    fun start() {
        if (started) return
        started = true
        // 남은 설치용 APK 정리(nas_ 로 시작하는 파일은 제외)
        try {
            // Deletes every .apk in the download folder except names starting with nas_, which
            // performNas uses for its own APK downloads; failures are swallowed because the
            // cleanup is best-effort.
            downloadDir().listFiles()
                ?.filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) && !it.name.startsWith("nas_") }
                ?.forEach { it.delete() }
        } catch (e: Exception) {
        }
        UpdateCheck.apply(app, prefs.notifyEnabled)
        if (prefs.token == null) {
            screen = Screen.Login
            return
        }
        viewModelScope.launch {
            try {
                // Checks the stored token with the server before showing anything; the member
                // status decides between List and Pending.
                val m = withContext(Dispatchers.IO) { api.me() }
                member = m
                if (m.status == "approved") {
                    // Caching the approved member lets a later launch without network enter the
                    // list.
                    saveMember(m)
                    screen = Screen.List
                    loadGames(false)
                    checkLauncher(true)
                } else {
                    screen = Screen.Pending
                }
            } catch (e: Exception) {
                // 네트워크 실패 시 캐시된 회원 정보와 목록으로 오프라인 진입
                val cached = if (e is IOException) cachedMember() else null
                // Offline entry needs both a cached approved member and a cached game list; with
                // either missing the error path decides the screen.
                if (cached != null && prefs.gamesCache != null) {
                    member = cached
                    offline = true
                    screen = Screen.List
                    loadGames(false)
                } else {
                    handleStartError(e)
                }
            }
        }
    }

    /**
     * Stores the four Member fields as JSON; a null avatar is written as JSON null so cachedMember
     * can tell it apart from an empty string.
     */
    private fun saveMember(member: Member) {
        prefs.memberCache = JSONObject()
            .put("username", member.username)
            .put("name", member.name)
            .put("status", member.status)
            .put("avatar", member.avatar ?: JSONObject.NULL)
            .toString()
    }

    /**
     * Rebuilds a Member from the cached JSON and returns it only when its status was approved;
     * missing or corrupt JSON yields null instead of an exception.
     */
    private fun cachedMember(): Member? {
        try {
            val raw = prefs.memberCache ?: return null
            val o = JSONObject(raw)
            val cached = Member(
                o.optString("username"),
                o.optString("name"),
                o.optString("status"),
                if (o.isNull("avatar")) null else o.optString("avatar"),
            )
            return if (cached.status == "approved") cached else null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * A 401 means the token is dead, so it is dropped and Login shown without a toast; other
     * errors keep the token and land on Pending with the error text.
     */
    private fun handleStartError(e: Exception) {
        if (e is ApiException && e.status == 401) {
            prefs.token = null
            screen = Screen.Login
        } else {
            screen = if (prefs.token == null) Screen.Login else Screen.Pending
            toast = message(e)
        }
    }

    fun startKakao() = startSocial("kakao")

    fun startGoogle() = startSocial("google")

    // 외부 브라우저로 소셜 로그인 페이지를 연다
    private fun startSocial(provider: String) {
        error = null
        // The base can be overridden by the launcher.portal system property; trailing slashes are
        // trimmed so appending /auth/ plus the provider never yields a double slash.
        val url = System.getProperty("launcher.portal", "https://portal.example/launcher")!!.trimEnd('/') + "/auth/" + provider + "?app=1"
        try {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            error = "브라우저를 열 수 없어요"
        }
    }

    // ── auth flow ──
    /** OAuth login returned (Kakao or Google). A null or blank token means sign-in did not complete. */
    fun onSocialResult(token: String?, errorCode: String?, provider: String?) {
        // No token means the browser flow ended without sign-in: start() runs the normal boot
        // unless it already ran, then the error code picks the message, with denied showing none.
        val provName = if (provider == "google") "구글" else "카카오"
        if (token.isNullOrBlank()) {
            start()
            when (errorCode) {
                "denied" -> error = null // quiet cancel — nothing to show
                "blocked" -> error = "이용이 제한된 계정이에요"
                "disabled" -> error = "$provName 로그인이 아직 설정되지 않았어요"
                else -> error = "$provName 로그인에 실패했어요. 다시 시도해 주세요"
            }
            return
        }
        // Marks boot done so a later start() does not repeat the token check that this branch
        // performs itself.
        started = true
        prefs.token = token
        error = null
        busy = true
        viewModelScope.launch {
            try {
                // A 401 here clears the token that was just stored and returns to Login with a
                // retry message.
                val me = withContext(Dispatchers.IO) { fetchMember() }
                member = me
                if (me.status == "approved") {
                    screen = Screen.List
                    loadGames(false)
                    checkLauncher(true)
                } else screen = Screen.Pending
            } catch (e: Exception) {
                if (e is ApiException && e.status == 401) {
                    prefs.token = null
                    screen = Screen.Login
                    error = "로그인에 실패했어요. 다시 시도해 주세요"
                } else {
                    error = message(e)
                    // The current screen is kept unless still on Boot, so a failure after Login
                    // was shown leaves the user there with the error.
                    if (screen == Screen.Boot) screen = Screen.Login
                }
            }
            busy = false
        }
    }

    fun gotoSignup() {
        error = null
        screen = Screen.Signup
    }

    fun gotoLogin() {
        error = null
        screen = Screen.Login
    }

    fun login(username: String, password: String) {
        // Only the username is checked for blank and trimmed; the password is sent unchanged,
        // since spaces may be part of it.
        if (username.isBlank() || password.isEmpty()) {
            error = "아이디와 비밀번호를 입력해 주세요"
            return
        }
        authCall { api.login(username.trim(), password) }
    }

    /** 가입 — 승인 전이면 보류 화면으로 간다. */
    fun signup(username: String, name: String, password: String, confirm: String) {
        // Checks run in order and only the first failing one sets error; the server may still
        // reject with codes that message() maps, such as taken or username.
        when {
            username.isBlank() -> error = "아이디를 입력해 주세요"
            name.isBlank() -> error = "이름을 입력해 주세요"
            password.length < 8 -> error = "비밀번호는 8자 이상이어야 해요"
            password != confirm -> error = "비밀번호 확인이 달라요"
            else -> authCall { api.signup(username.trim(), name.trim(), password) }
        }
    }

    private fun authCall(block: () -> AuthResult) {
        // busy serializes auth: a second tap while a request runs is ignored, and busy is cleared
        // after the coroutine finishes on both paths.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { callAuth(block) }
                // The token from login or signup is stored even for a pending member, so refreshMe
                // can later check approval with it.
                prefs.token = result.token
                member = result.member
                if (result.member.status == "approved") {
                    screen = Screen.List
                    loadGames(false)
                    checkLauncher(true)
                } else screen = Screen.Pending
            } catch (e: Exception) {
                error = message(e)
            }
            busy = false
        }
    }

    fun refreshMe() {
        // Used from the Pending screen: an approved result moves to the list, otherwise a toast
        // says approval is still awaited.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val me = withContext(Dispatchers.IO) { api.me() }
                member = me
                if (me.status == "approved") {
                    screen = Screen.List
                    loadGames(false)
                    checkLauncher(true)
                } else toast = "아직 승인 대기 중이에요"
            } catch (e: Exception) {
                onApiError(e)
            }
            busy = false
        }
    }

    fun logout() {
        // The server logout runs only when a token exists, on its own IO coroutine, and is not
        // awaited.
        if (prefs.token != null) viewModelScope.launch(Dispatchers.IO) { api.logout() }
        viewModelScope.launch {
            delay(300) // give the logout request a moment before the token is cleared
            prefs.token = null
        }
        // UI state is reset at once; applyNas(null) also drops the NAS client together with its
        // scan and cover caches.
        member = null
        games = emptyList()
        error = null
        screen = Screen.Login
        resetRoms()
        report.clear()
        tab = MainTab.Games
        kit = null
        kitSystem = null
        applyNas(null)
    }

    /** API 401 = 토큰·세션 만료 → 로그인으로 되돌린다. 나머지는 일회성 토스트. */
    internal fun onApiError(e: Exception) {
        // Every 401 from any feature ends here and clears member, games, ROMs, report, kit and NAS
        // state before returning to Login; any other error becomes a one-shot toast and leaves
        // state intact.
        if (e is ApiException && e.status == 401) {
            prefs.token = null
            member = null
            games = emptyList()
            screen = Screen.Login
            resetRoms()
            report.clear()
            tab = MainTab.Games
            kit = null
            kitSystem = null
            applyNas(null)
            error = "다시 로그인해 주세요"
        } else {
            toast = message(e)
        }
    }

    /**
     * Maps ApiException codes to user messages, with unknown codes shown inline; every non-API
     * throwable is treated as a connection failure.
     */
    internal fun message(e: Throwable): String = when (e) {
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
    enum class KitStatus { Get, Update, Run, Busy }

    /** 게임 목록을 받는다. pull이면 당겨서 새로고침한 것이라 커버 캐시도 비운다. */
    fun loadGames(pull: Boolean) {
        // A load already in flight wins, so a pull made during a background reload is dropped.
        if (refreshing) return
        if (pull && launcherUpdate == null) checkLauncher()
        // The spinner shows only for a pull or when there is nothing to display yet, so background
        // reloads keep the current list on screen.
        refreshing = pull || games.isEmpty()
        viewModelScope.launch {
            try {
                // NAS 설정: 401은 위로 올려 보내고, 연결이 끊기면 지금 값을, 다른 서버 오류면 null을 쓴다
                val cfg = try {
                    // 401 is rethrown to the outer catch and ends in onApiError, an IOException
                    // keeps the current nas value, and any other API error yields null, which
                    // applyNas treats as no NAS.
                    withContext(Dispatchers.IO) { fetchNasConfig() }
                } catch (e: ApiException) {
                    if (e.status == 401) throw e
                    null
                } catch (e: IOException) {
                    nas
                }
                // Cleared before applyNas because applyNas returns early when the config is
                // unchanged and would then leave stale cover lookups in place.
                if (pull) coverCache.clear()
                applyNas(cfg)
                val raw = withContext(Dispatchers.IO) { loadGamesRaw() }
                // Parsing comes before writing gamesCache, so a response that fails to parse is
                // never cached for offline use.
                games = api.parseGames(raw)
                prefs.gamesCache = raw
                offline = false
                gamesError = null
                // Both run after games is replaced because they iterate the new list; scanAllNas
                // forces rescans only on a pull.
                resumeNasData()
                scanAllNas(pull)
            } catch (e: ApiException) {
                // A 403 with code pending means the account lost approval, so the Pending screen
                // replaces the error message.
                if (e.status == 403 && e.code == "pending") {
                    screen = Screen.Pending
                } else {
                    gamesError = message(e)
                    onApiError(e)
                }
            } catch (e: IOException) {
                // The cache is used only when nothing is shown yet, so an existing list stays as
                // is; a cache that fails to parse becomes an empty list and then the error.
                offline = true
                // 오프라인이면 마지막으로 받은 목록을 보여 준다
                if (games.isEmpty()) {
                    val cached = prefs.gamesCache
                    if (cached != null) {
                        games = try {
                            api.parseGames(cached)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }
                if (games.isEmpty()) {
                    gamesError = message(e)
                    onApiError(e)
                }
            } catch (e: Exception) {
                gamesError = message(e)
                onApiError(e)
            }
            refreshing = false
            // Bumped after every load, successful or not, so install-dependent statuses recompute
            // against the new list.
            installTick++
        }
    }

    fun open(slug: String) {
        screen = Screen.Detail(slug)
    }

    fun back() {
        if (screen is Screen.Detail) screen = Screen.List
    }

    /** 탭을 바꾼다. 롬/키트 탭은 30초가 지났으면 다시 받는다. */
    fun selectTab(t: MainTab) {
        // The previous tab is saved only when entering Report from elsewhere. ROM and kit tabs
        // force a reload when their last load is over 30,000 ms old; the timestamps start at 0, so
        // the first visit counts as stale.
        if (t == MainTab.Report && tab != MainTab.Report) tabBeforeReport = tab
        tab = t
        if (t == MainTab.Roms) loadRoms(System.currentTimeMillis() - romsLoadedAt > 30000L)
        if (t == MainTab.Kit) loadKit(System.currentTimeMillis() - kitLoadedAt > 30000L)
    }

    fun closeReport() {
        tab = tabBeforeReport
    }

    /** 키트 목록을 받는다. force가 아니면 이미 받은 목록을 그대로 쓴다. */
    fun loadKit(force: Boolean = false) {
        // Returns while a fetch runs; without force an existing list is reused. On failure the old
        // list stays, and kitError is set only when there is no list at all.
        if (kitLoading) return
        if (!force && kit != null) return
        kitLoading = true
        viewModelScope.launch {
            try {
                kit = withContext(Dispatchers.IO) { fetchKitData() }
                kitError = null
                kitLoadedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                if (e is ApiException && e.status == 401) {
                    onApiError(e)
                } else if (kit == null) {
                    kitError = if (offline) {
                        "인터넷이 없어요"
                    } else {
                        "목록을 받지 못했어요. 아래로 당겨서 다시 해 보세요"
                    }
                }
            }
            kitLoading = false
        }
    }

    fun openKitSystem(system: String?) {
        kitSystem = system
    }

    /** 키트 앱 행의 상태: 받는 중, 설치됨(실행), 버전이 달라 업데이트, 미설치(받기). */
    fun kitStatus(a: KitApp): KitStatus {
        // 설치 상태가 바뀌면 다시 계산되도록 두 값을 읽어 둔다
        installTick
        InstallEvents.tick
        // An entry in kitProgress under app: plus the id means a download is running, which takes
        // priority over install state.
        if (kitProgress.containsKey("app:" + a.id)) return KitStatus.Busy
        // The catalog version string is compared with the installed versionName: installed 1.2 and
        // catalog 1.3 give Update, while a blank on either side gives Run.
        if (a.packageName.isNotBlank() && Installer.installedVersion(app, a.packageName) != null) {
            // 설치돼 있어도 카탈로그 버전과 다르면 "업데이트"로 알린다
            val installed = Installer.installedVersionName(app, a.packageName).orEmpty()
            val updated = a.version.isNotBlank() && installed.isNotBlank() && installed != a.version
            return if (updated) KitStatus.Update else KitStatus.Run
        }
        return KitStatus.Get
    }

    /** 키트 카드 한 장을 눌렀을 때 — 설치됐으면 실행, 아니면 설치. */
    fun kitAppTap(a: KitApp) {
        // Status is recomputed at tap time rather than taken from what was drawn; Get and Update
        // both go to install, Busy does nothing.
        when (kitStatus(a)) {
            KitStatus.Busy -> {}
            KitStatus.Run -> {
                val launch = app.packageManager.getLaunchIntentForPackage(a.packageName)
                if (launch == null) {
                    toast = "이 앱은 실행할 수 없어요"
                } else {
                    app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            else -> kitAppInstall(a)
        }
    }

    private fun kitAppInstall(a: KitApp) {
        val key = "app:" + a.id
        if (kitProgress.containsKey(key)) return // 이미 받는 중 — 두 번 받지 않는다
        // The key is inserted before launching so a second tap in the same frame already sees it.
        kitProgress[key] = 0f
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadKitApp(a, key) }
                // A null from apkInfo means the downloaded file could not be read as an APK; it is
                // deleted so a retry downloads afresh.
                if (Installer.apkInfo(app, file) == null) {
                    file.delete()
                    toast = "APK 파일을 읽지 못했어요"
                } else {
                    installTick++
                    requestInstall(file)
                }
            } catch (e: IOException) {
                // The partial file is not deleted here; the message tells the user that tapping
                // again continues the download.
                toast = "받다가 멈췄어요. 다시 누르면 이어서 받아요"
            } catch (e: Exception) {
                onApiError(e)
            }
            // Runs after success and after both caught failures, freeing the key for another
            // attempt.
            kitProgress.remove(key)
        }
    }

    /** 저장된 BIOS 디렉터리. 없으면 프론트엔드별 기본값으로 폴백한다. */
    fun biosDirRel(system: String): String {
        // A saved directory wins. Otherwise RetroArch uses RetroArch/system for every system, and
        // other frontends use ES-DE/BIOS, with switch getting ES-DE/BIOS/Switch.
        prefs.biosDir(system)?.let { return it }
        val base = if (frontendKey == "retroarch") "RetroArch/system" else "ES-DE/BIOS"
        return if (system == "switch" && frontendKey != "retroarch") "$base/Switch" else base
    }
    fun changeBiosDir(system: String, rel: String): Boolean {
        // Example: " /Emu\Bios/ " trims to "Emu\Bios" and becomes "Emu/Bios". An empty result
        // resets the system to its default, and kitTick is bumped so biosHave recomputes.
        val clean = rel.trim().trim('/', '\\').replace('\\', '/')
        if (clean.isEmpty()) {
            prefs.putBiosDir(system, null); kitTick++; return true   // 비우면 기본값으로 되돌림
        }
        // 폴더명 문자 검사(NAS와 같은 규칙). '..' 등으로 저장소 밖을 못 가리키게 막는다.
        if (clean.split('/').any { !safeSegment(it) }) {
            // Returns false so the caller can keep its input open; nothing is saved.
            toast = "폴더 이름에 쓸 수 없는 글자가 있어요"; return false
        }
        prefs.putBiosDir(system, clean); kitTick++; return true
    }

    /* ── 바이오스 파일 ───────────────────────────────────────────
       받은/삭제한 뒤 kitTick을 올려 있음 판정을 다시 계산한다.
       저장소 권한이 없을 때 받으려던 바이오스를 기억해 둔다. */
    private var pendingKitBios: Pair<KitSystem, KitBiosFile>? = null

    /** 바이오스 파일이 놓일 자리. 파일 이름이 안전하지 않거나 폴더 밖을 가리키면 null. */
    private fun biosDest(sys: KitSystem, f: KitBiosFile): File? {
        // Unsafe file names are rejected first, then canonical paths are compared so a symlink or
        // relative piece cannot place the file outside the BIOS directory; an IOException while
        // resolving also yields null.
        if (!safeSegment(f.fileName)) return null
        val dir = File(Environment.getExternalStorageDirectory(), biosDirRel(sys.system))
        return try {
            val dst = File(dir, f.fileName)
            if (dst.canonicalPath.startsWith(dir.canonicalPath + File.separator)) dst else null
        } catch (e: IOException) { null }
    }

    /** 바이오스 한 개가 받아져 있는지(안전한 경로이며 크기가 목록과 같은지). 삭제/받기 뒤 갱신. */
    fun biosHave(sys: KitSystem, f: KitBiosFile): Boolean {
        // Read only so Compose re-runs this after kitTick changes. A listed size of zero or less
        // accepts any existing file; otherwise the length must match exactly.
        kitTick
        val dst = biosDest(sys, f) ?: return false
        return dst.isFile && (f.size <= 0 || dst.length() == f.size)
    }

    fun biosDelete(sys: KitSystem, f: KitBiosFile) {
        // Without storage access only the dialog opens; nothing is queued, unlike biosDownload.
        if (!hasStorageAccess()) { storageDialog = true; return }
        val dst = biosDest(sys, f) ?: return
        // A missing file counts as deleted; the toast shows the file name on success and an error
        // only when delete fails.
        if (dst.exists() && !dst.delete()) toast = "지우지 못했어요" else toast = "${f.fileName}"
        kitTick++
    }

    fun biosDownload(sys: KitSystem, f: KitBiosFile) {
        // The unsafe-name check comes before the permission check, so an invalid entry is refused
        // without prompting and is never queued.
        val key = "bios:${f.id}"
        if (kitProgress.containsKey(key)) return
        val dst = biosDest(sys, f) ?: run { toast = "안전하지 않은 파일 이름이라 받지 않았어요"; return }
        // Queues this file and opens the storage dialog; onResume or onStoragePermissionResult
        // calls biosDownload again later.
        if (!hasStorageAccess()) { pendingKitBios = sys to f; storageDialog = true; return }
        kitProgress[key] = 0f
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadBios(f, dst, key) }
                toast = "${biosDirRel(sys.system)}/${f.fileName}"
            } catch (e: IOException) { toast = "받다가 멈췄어요. 다시 누르면 이어서 받아요" }
            catch (e: Exception) { onApiError(e) }
            // The progress key is released and kitTick bumped on success and failure alike, so the
            // row switches back and biosHave rechecks the file.
            kitProgress.remove(key); kitTick++
        }
    }

    /* ── 버그/불편 신고(보내기) ─────────────────────────────── */
    var reportSending by mutableStateOf(false)
        private set
    var reportProgress by mutableStateOf(0f)
        internal set

    val report = BugReportForm()

    /** 사용자가 고른 사진/영상을 첨부 목록에 넣는다(최대 4개·합계 400MB). 너무 큰 영상은
        압축해서 보낼지 묻는다. */
    fun addReportMedia(uris: List<Uri>) {
        // Picks are handled in order, each read on IO; only the last error text is shown, once,
        // after the loop.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val cr = app.contentResolver
            var err: String? = null
            for (uri in uris) {
                // The count limit stops the loop entirely, while a URI already attached is skipped
                // silently.
                if (report.media.size >= REPORT_MAX_FILES) { err = "사진·영상은 최대 ${REPORT_MAX_FILES}개까지예요"; break }
                if (report.media.any { it.uri == uri }) continue          // 이미 붙은 미디어는 건너뜀
                val r = withContext(Dispatchers.IO) { loadReportMedia(cr, uri) }
                val m = r.media
                // A video too large to send is not attached but becomes the compress offer; a
                // later oversized pick in the same batch replaces an earlier offer.
                if (r.tooBigVideo > 0) { compressOffer = CompressOffer(uri, r.tooBigVideo); continue }
                if (m == null) { err = r.error; continue }
                val total = report.media.sumOf { it.size }
                // Example: 350MB attached plus a 60MB photo gives 410MB, over the limit, so that
                // item is skipped with a message while later smaller items can still fit.
                if (total + m.size > REPORT_MAX_TOTAL) err = "한 번에 보낼 수 있는 용량(400MB)을 넘었어요" else report.media += m
            }
            if (err != null) toast = err
        }
    }

    fun removeReportMedia(index: Int) {
        // Out-of-range indexes are ignored, and any compressed cache file is deleted before the
        // entry is removed.
        if (index !in report.media.indices) return
        deleteCompressed(report.media[index].uri)
        report.media.removeAt(index)
    }

    /* ── 영상 직접 압축 ──────────────────────────────────────────
       첨부에서 지우면 압축본 파일도 함께 지운다. */
    class CompressOffer(val uri: Uri, val size: Long)

    /** 보내기엔 너무 큰 영상을 압축해서 보낼지 묻는 제안. */
    var compressOffer by mutableStateOf<CompressOffer?>(null)

    /** 압축을 돌리는 중인지. */
    var compressing by mutableStateOf(false)
        private set
    var compressProgress by mutableStateOf(0f)
        private set

    /** 압축 본체를 도는 코루틴 — [취소]로 중간에 끊는다. */
    private var compressJob: Job? = null

    /** 압축 결과를 두는 캐시 폴더. */
    private fun compressDir() = File(app.cacheDir, "report-video").apply { mkdirs() }

    private fun deleteCompressed(uri: Uri) {
        // Only file: URIs point at compressed copies in the cache folder; content URIs from the
        // picker are left alone. Errors such as a missing path are swallowed.
        if (uri.scheme != "file") return
        runCatching { File(requireNotNull(uri.path)).delete() }
    }

    /** 압축 제안을 닫는다. */
    fun declineCompress() { compressOffer = null }

    /** 진행 중인 압축을 멈춘다. */
    fun cancelCompress() { compressJob?.cancel() }

    /**
     * At most 64 bitmaps keyed by URL; LruCache counts entries here because sizeOf is not
     * overridden.
     */
    private val thumbs = LruCache<String, Bitmap>(64)

    fun startCompress() {
        // Taking the offer clears it first, so the prompt closes and a second tap cannot start
        // another compression.
        val offer = compressOffer ?: return
        compressOffer = null
        compressing = true
        compressProgress = 0f
        compressJob = viewModelScope.launch {
            val out = try {
                compressReportVideo(app, offer.uri, compressDir(), REPORT_VIDEO_MAX, onProgress = { compressProgress = it })
            } catch (e: CancellationException) {
                compressing = false
                toast = "압축을 취소했어요"
                throw e
            } catch (e: Exception) {
                // Any other failure becomes null and is reported below as a failed compression.
                null
            }
            compressing = false
            if (out == null) {
                toast = "영상을 압축하지 못했어요"
                return@launch
            }
            // The result carries the same media, tooBigVideo and error fields as loadReportMedia,
            // checked in that order below.
            val r = withContext(Dispatchers.IO) { LoadCompressedTask(this@MainViewModel, out).execute() }
            val m = r.media
            if (m == null) {
                out.delete()
                toast = if (r.tooBigVideo > 0) "압축해도 300MB 가 넘어요. 더 짧게 잘라서 올려 주세요"
                        else r.error ?: "영상을 읽지 못했어요"
            } else if (report.media.size >= REPORT_MAX_FILES) {
                out.delete()
                toast = "사진·영상은 최대 4개까지예요"
            } else if (report.media.sumOf { it.size } + m.size > REPORT_MAX_TOTAL) {
                out.delete()
                toast = "한 번에 보낼 수 있는 용량(400MB)을 넘었어요"
            } else {
                report.media += m
                // Size shown in whole MiB, truncated: 157,286,400 bytes shows 150MB.
                toast = "압축했어요 (${m.size / (1024 * 1024)}MB)"
            }
        }
    }

    fun sendReport() {
        // Taps while sending are ignored; title and body are trimmed and must be non-empty before
        // anything is built.
        if (reportSending) return
        val title = report.title.trim()
        val body = report.body.trim()
        if (title.isEmpty()) { toast = "제목을 적어 주세요"; return }
        if (body.isEmpty()) { toast = "내용을 적어 주세요"; return }

        // Device details are attached only when the user opted in; the launcher field is a fixed
        // string.
        val device = if (report.includeDevice) JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            .put("launcher", "1.3.48 (54)")
        else null
        // Game slug only when the chosen category needs one, ROM name only when Rom is among the
        // categories and not blank; media is copied with toList so later form edits do not change
        // the payload.
        val payload = BugReportPayload(
            category = report.category.code,
            gameSlug = if (report.needsGamePick) report.gameSlug else null,
            romName = if (BugReportCategory.Rom in report.categories) report.romName.trim().ifBlank { null } else null,
            title = title,
            body = body,
            device = device,
            media = report.media.toList(),
            categories = report.categoryCodes,
        )
        reportSending = true
        reportProgress = 0f
        viewModelScope.launch {
            try {
                // On success the form is cleared and every compressed file in the cache folder is
                // removed, since the upload no longer needs them.
                withContext(Dispatchers.IO) { SendReportTask(this@MainViewModel, payload).execute() }
                report.clear()
                compressDir().listFiles()?.forEach { it.delete() }
                toast = "제보를 보냈어요. 고마워요!"
            } catch (e: Exception) {
                // A 401 ends the session through onApiError; other failures get the
                // report-specific text.
                if (e is ApiException && e.status == 401) onApiError(e) else toast = reportMessage(e)
            }
            reportSending = false
        }
    }

    /** Toast text for a failed report upload. */
    private fun reportMessage(e: Throwable) = when {
        // A connection dropped mid-upload is an IOException other than ConnectException or
        // UnknownHostException and gets its own message with the exception text; those two fall
        // through to message(), which reports the server as unreachable.
        e !is ApiException && e is IOException &&
            e !is ConnectException && e !is UnknownHostException ->
            "보내는 중에 끊겼어요. 다시 시도해 주세요 (${e.message ?: "네트워크"})"
        else -> when ((e as? ApiException)?.code) {
            "limited" -> "오늘은 제보를 더 보낼 수 없어요 (하루 10건까지)"
            "too_many_files" -> "사진·영상은 최대 4개까지예요"
            "file_too_large" -> "사진은 10MB, 영상은 300MB 까지만 보낼 수 있어요"
            "too_large" -> "한 번에 보낼 수 있는 용량을 넘었어요"
            "file_type" -> "사진이나 영상만 보낼 수 있어요"
            "title" -> "제목은 120자까지 적을 수 있어요"
            "body" -> "내용은 5000자까지 적을 수 있어요"
            else -> message(e)
        }
    }

    fun setNotify(on: Boolean) {
        // Persists the choice, updates the switch state and passes it to UpdateCheck.apply, the
        // same call start makes with the saved value.
        prefs.notifyEnabled = on
        notifyEnabled = on
        UpdateCheck.apply(app, on)
    }

    fun game(slug: String): Game? = games.firstOrNull { it.slug == slug }

    /** NAS folder for a game: its own path when one is set, otherwise the slug. */
    internal fun nasFolder(slug: String): String = game(slug)?.nasPath?.takeIf { it.isNotBlank() } ?: slug

    /** Scans a known game by its entry, anything else by its NAS folder. */
    private fun scanFor(d: Dav, slug: String): NasScan? {
        // A known game is scanned through its entry; a slug missing from the list falls back to a
        // folder scan, using the slug itself as the folder name.
        val g = game(slug)
        return if (g != null) d.scanGame(g) else d.scan(nasFolder(slug))
    }

    /** Files to show on screen: the server listing when there is one, the direct scan
     *  otherwise. */
    internal fun scanForDisplay(d: Dav, slug: String): NasScan? =
        game(slug)?.let { d.scanFromServer(it) } ?: scanFor(d, slug)

    suspend fun thumb(url: String, auth: String? = null): Bitmap? {
        // A cache hit returns at once. A failed fetch returns null and is not cached, so a later
        // call tries again.
        thumbs[url]?.let { return it }
        val b = try { withContext(Dispatchers.IO) { api.thumbnail(url, auth) } } catch (e: Exception) { null }
        if (b != null) thumbs.put(url, b)
        return b
    }
    // 아이콘 URL 이 있으면 그 이미지, 없거나 받지 못하면 커버 썸네일
    suspend fun iconFor(g: Game): Bitmap? {
        // An icon fetch that fails falls back to the cover thumbnail rather than showing nothing.
        val url = g.iconUrl ?: return thumbFor(g)
        return thumb(url) ?: thumbFor(g)
    }

    suspend fun thumbFor(g: Game): Bitmap? {
        // A thumbnail URL from the list wins; only games without one look for a cover on the NAS,
        // which needs a client.
        g.thumbUrl?.let { return thumb(it) }
        val d = dav ?: return null
        val cachedUrl = synchronized(coverCache) { coverCache[g.slug] }
        val url: String?
        if (cachedUrl != null) {
            // An empty cached value means a previous lookup found no cover, returned as null
            // without another NAS request.
            url = cachedUrl.ifEmpty { null }
        } else {
            url = try {
                withContext(Dispatchers.IO) {
                    // 게임 폴더의 커버 파일을 찾는다 (나나니/앱 항목은 없음)
                    ThumbUrlTask(g, d, this@MainViewModel).execute()
                }
            } catch (e: Exception) {
                // A failed lookup is not cached, so the next call retries; a successful lookup
                // caches its URL or an empty string.
                return null
            }
            synchronized(coverCache) { coverCache[g.slug] = url ?: "" }
        }
        // NAS cover URLs are fetched with the client's auth header, and the bitmap is then cached
        // in thumbs under that URL.
        return url?.let { thumb(it, d.authHeader) }
    }

    /**
     * Non-APK files always offer Download; APKs are judged against the record saved at install.
     * Example: record fileId 7 with versionCode 12 and server file id 7: installed 12 gives Run,
     * installed 11 gives Update, not installed gives Download; once the server file id is 8, any
     * installed version gives Update.
     */
    fun action(game: Game, f: GameFile): FileAction {
        // 틱을 읽어 설치 상태가 바뀌면 다시 계산되게 한다
        installTick; InstallEvents.tick
        if (!f.isApk) return FileAction.Download
        val rec = prefs.record(game.slug, f.slot) ?: return FileAction.Download
        val installed = Installer.installedVersion(app, rec.packageName)
        return when {
            // 서버에 올라온 새 빌드(다른 파일) → 업데이트 (설치된 옛 버전이 있어도)
            rec.fileId != f.id -> if (installed != null) FileAction.Update else FileAction.Download
            // 설치 시 기록한 버전 코드와 비교
            installed != null && installed >= rec.versionCode -> FileAction.Run
            installed != null -> FileAction.Update
            else -> FileAction.Download
        }
    }

    fun run(game: Game, f: GameFile) {
        // Launches the package recorded for this file slot; without a record nothing happens, and
        // a package without a launcher activity gets a toast.
        val rec = prefs.record(game.slug, f.slot) ?: return
        val intent = app.packageManager.getLaunchIntentForPackage(rec.packageName)
        if (intent == null) { toast = "이 앱은 실행할 수 없어요"; return }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openLink(url: String) {
        try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            toast = "링크를 열 수 없어요"
        }
    }

    fun download(game: Game, f: GameFile) {
        // The file is marked as downloading before the coroutine starts, so a repeated tap returns
        // here.
        if (progress.containsKey(f.id)) return          // 이미 받는 중
        progress[f.id] = 0f
        viewModelScope.launch {
            downloadAndInstall(f, game)
        }
    }

    // 설치 권한이 없으면 설치를 미뤄두고 권한 안내를 띄우고, 있으면 바로 설치한다.
    // slug 가 있으면 설치 진행 표시(InstallEvents.active)에 올리고, 설치 시작 실패 시 내린다.
    internal fun requestInstall(file: File, slug: String? = null) {
        // Without the unknown-sources permission the install is parked and the prompt shown; with
        // a slug the row keeps its Installing state while waiting.
        if (!app.packageManager.canRequestPackageInstalls()) {
            pendingInstall = file to slug
            needPermission = true
            // 권한 안내 대기 중에도 진행 표시 유지
            if (slug != null && slug !in InstallEvents.active) InstallEvents.active.add(slug)
            return
        }
        if (slug != null && slug !in InstallEvents.active) InstallEvents.active.add(slug)
        // If Installer.install throws, the slug is taken off the active set so the row leaves
        // Installing and can be retried.
        try { Installer.install(app, file, slug) }
        catch (e: Exception) {
            toast = "설치를 시작하지 못했어요"
            slug?.let { InstallEvents.active.remove(it) }
        }
    }

    // 이 앱의 '출처를 알 수 없는 앱 설치' 설정 화면 인텐트
    fun permissionSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${app.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // 권한 안내를 거절하면 대기 중이던 설치도 폐기
    fun dismissPermission() {
        // Declining drops the parked install and clears its Installing marker.
        needPermission = false
        pendingInstall?.second?.let { InstallEvents.active.remove(it) }
        pendingInstall = null
    }

    // 안내창만 내린다. 대기 중인 설치는 권한을 받고 돌아오면 onResume 에서 이어간다.
    fun permissionDialogAccepted() { needPermission = false }

    // 앱으로 돌아올 때 → 설치 상태 갱신 + NAS 데이터 다시 읽기, 대기 중이던 작업이 있으면 재개
    fun onResume() {
        // installTick and romTick make install and ROM states recompute, since packages or files
        // may have changed while away; resumeNasData then retries missing game data.
        installTick++
        romTick++
        resumeNasData()
        // 목록 화면에서 마지막 확인 후 30분이 지났으면 런처 업데이트 자동 확인
        if (screen == Screen.List && launcherUpdate == null &&
            System.currentTimeMillis() - lastLauncherCheck > 30 * 60_000L) checkLauncher()
        // 모든 파일 접근 허용으로 돌아온 경우 → 막혔던 NAS 데이터 다운로드 자동 재개
        pendingNas?.let { (slug, dataOnly) ->
            if (!storageDialog) {
                // A parked job resumes only once the storage dialog is closed. On R and later,
                // returning without all-files access drops the job with a toast; on older versions
                // it waits for onStoragePermissionResult.
                if (hasStorageAccess()) { pendingNas = null; nasInstall(slug, dataOnly) }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // 허용 안 하고 돌아오면 대기를 거두고 안내만 한다
                    pendingNas = null
                    toast = "'모든 파일 접근'을 허용해야 게임 데이터를 받을 수 있어요"
                }
                // SDK<30 에서는 대기를 그대로 둔다
            }
        }
        // 롬 내려받기도 모든 파일 접근 대기 중이었다면 자동 재개(게임 데이터와 동일 패턴)
        pendingRom?.let { (p, g) ->
            if (!storageDialog) {
                // Same rule for a parked ROM download.
                if (hasStorageAccess()) { pendingRom = null; romDownload(p, g) }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pendingRom = null
                    toast = "'모든 파일 접근'을 허용해야 에뮬롬을 받을 수 있어요"
                }
            }
        }
        // 에뮬레이터 BIOS 도 모든 파일 접근 대기 중이었다면 자동 재개(롬/게임 데이터와 동일)
        pendingKitBios?.let { (sys, f) ->
            if (!storageDialog) {
                // Same rule for a parked BIOS download; biosDownload repeats its own checks.
                if (hasStorageAccess()) { pendingKitBios = null; biosDownload(sys, f) }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pendingKitBios = null
                    toast = "'모든 파일 접근'을 허용해야 BIOS 를 받을 수 있어요"
                }
            }
        }
        // 설치 권한을 받고 돌아왔다면 대기 중이던 설치를 이어간다
        pendingInstall?.let { (file, slug) ->
            if (!needPermission && app.packageManager.canRequestPackageInstalls()) {
                // Runs only once the permission dialog is gone and the permission is actually
                // granted; requestInstall can park it again.
                pendingInstall = null
                requestInstall(file, slug)
            }
        }
    }

    private fun checkLauncher(modal: Boolean = false) {
        // Recorded before the request, so onResume's 30-minute (1,800,000 ms) check counts from
        // the attempt, even a failed one.
        lastLauncherCheck = System.currentTimeMillis()
        viewModelScope.launch {
            try {
                // 54 is the running build's version code; only a strictly higher one is offered,
                // and modal decides whether the forced-install dialog appears.
                val l = withContext(Dispatchers.IO) { fetchLauncherInfo() }
                // 현재 빌드보다 새 런처가 있으면 업데이트 안내
                if (l != null && l.versionCode > 54) {
                    launcherUpdateModal = modal
                    launcherUpdate = l
                }
            } catch (e: Exception) {
                // 확인 실패는 조용히 무시
            }
        }
    }

    // 모달이면 모달만 내리고(안내는 유지), 아니면 업데이트 안내를 닫는다
    fun dismissLauncherUpdate() {
        // Dismissing the modal keeps the notice in its non-modal form; a second dismissal removes
        // it.
        if (launcherUpdateModal) launcherUpdateModal = false else launcherUpdate = null
    }

    fun downloadLauncher() {
        // The notice is cleared first; the key includes the version code, so a second start for
        // the same version is ignored while the first download runs.
        val info = launcherUpdate ?: return
        launcherUpdate = null
        launcherUpdateModal = false
        val key = "launcher_${info.versionCode}"
        if (key in progress) return
        progress[key] = 0f
        toast = "새 런처를 받고 있어요"
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadLauncherFile(info, key) }
                // Installed under slug launcher, which puts launcher on InstallEvents.active while
                // the installer runs.
                requestInstall(file, "launcher")
            } catch (e: IOException) {
                toast = "받다가 멈췄어요. 앱을 다시 열면 이어서 받아요"
            } catch (e: Exception) {
                onApiError(e)
            }
            progress.remove(key)                  // 성공·실패 모두 받는 중 표시 해제
        }
    }

    // NAS 설정을 적용하고 WebDAV 클라이언트를 새로 만든다
    private fun applyNas(n: NasConfig?) {
        // Nothing to do when the config is unchanged and either null or already backed by a
        // client; an unchanged config whose client failed to build is retried.
        if (n == nas && (n == null || dav != null)) return
        nas = n
        // Any exception while building the client leaves dav null, and nas is then reset too, so a
        // config is not kept without a client.
        dav = n?.let { try { Dav(it, api.client) } catch (_: Exception) { null } }
        if (dav == null) nas = null          // 클라이언트 생성 실패 → 설정 해제
        // NAS 전환 시 설치 상태·썸네일 캐시 초기화
        nasStates.clear()
        synchronized(coverCache) { coverCache.clear() }
    }

    private fun scanAllNas(force: Boolean) {
        // For each game a server-provided listing is used directly when available; otherwise a
        // scan coroutine is launched under scanGate.
        val d = dav ?: return
        for (g in games) {
            // A game with a NAS transfer running skips the server listing so its shown state is
            // not replaced mid-transfer.
            val local = if (nasProgress.containsKey(g.slug)) null else d.scanFromServer(g)
            if (local != null) {
                nasStates[g.slug] = NasState.Found(local)
                // UpdateCheck.needsUpdate compares the record, the listing and the installed
                // version; when it holds, the key from updateKey is stored through putNotified.
                // The same check follows a live scan below.
                val rec = prefs.nasRecord(g.slug)
                if (rec != null && rec.packageName.isNotBlank() &&
                    UpdateCheck.needsUpdate(rec, local, Installer.installedVersion(app, rec.packageName))
                ) prefs.putNotified(g.slug, UpdateCheck.updateKey(local))
                continue
            }
            val st = nasStates[g.slug]
            // Reads as (not force and already Found, None or Loading) or a transfer running: a
            // forced pass rescans every game except those with a transfer in progress.
            if (!force && (st is NasState.Found || st is NasState.None || st is NasState.Loading) ||
                nasProgress.containsKey(g.slug)
            ) continue
            // Loading is shown only when there is no earlier result, so a rescan keeps displaying
            // the old files.
            if (st !is NasState.Found) nasStates[g.slug] = NasState.Loading
            viewModelScope.launch {
                // Acquired inside the coroutine, so all coroutines launch at once and wait for one
                // of the three permits.
                scanGate.acquire()
                try {
                    // d is the client captured before launch; if applyNas swapped clients
                    // meanwhile, the result is not written to the shown state.
                    val scan = withContext(Dispatchers.IO) { scanAllNasScan(d, g) }
                    // Only a scan from the current connection updates the shown state
                    if (d == dav) nasStates[g.slug] = if (scan != null && !scan.isEmpty) NasState.Found(scan) else NasState.None
                    val rec = prefs.nasRecord(g.slug)
                    if (scan != null && rec != null && rec.packageName.isNotBlank() &&
                        UpdateCheck.needsUpdate(rec, scan, Installer.installedVersion(app, rec.packageName))
                    ) prefs.putNotified(g.slug, UpdateCheck.updateKey(scan))
                } catch (e: Exception) {
                    // Keep an existing Found result instead of reporting the failure
                    if (d == dav && nasStates[g.slug] !is NasState.Found) nasStates[g.slug] = NasState.Failed(nasMessage(e))
                } finally {
                    // Released in finally so a failed or cancelled scan frees its permit.
                    scanGate.release()
                }
            }
        }
    }

    // Version to show: the listed one, else the version name of the installed NAS package.
    fun displayVersion(g: Game): String {
        // A listed version wins; otherwise the installed versionName of the package recorded by a
        // NAS install, or empty when there is none.
        installTick; InstallEvents.tick   // Re-read right after install/uninstall
        if (g.version.isNotBlank()) return g.version
        val pkg = prefs.nasRecord(g.slug)?.packageName.orEmpty()
        return if (pkg.isNotBlank()) Installer.installedVersionName(app, pkg).orEmpty() else ""
    }
    fun scanNas(slug: String) {
        // Rescans one game; ignored without a client or while that game's transfer runs. A slug
        // missing from the list ends as None.
        val d = dav ?: return
        if (nasProgress.containsKey(slug)) return
        if (nasStates[slug] !is NasState.Found) nasStates[slug] = NasState.Loading
        viewModelScope.launch {
            try {
                val g = games.firstOrNull { it.slug == slug }
                val scan = if (g == null) null else withContext(Dispatchers.IO) { d.scanGame(g) }
                if (d == dav) nasStates[slug] = if (scan != null && !scan.isEmpty) NasState.Found(scan) else NasState.None
            } catch (e: Exception) {
                if (d == dav && nasStates[slug] !is NasState.Found) nasStates[slug] = NasState.Failed(nasMessage(e))
            }
        }
    }
    /**
     * Reads both ticks so a record written or removed around an install is picked up on
     * recomposition.
     */
    fun hasNasRecord(slug: String): Boolean { installTick; InstallEvents.tick; return prefs.nasRecord(slug) != null }

    // Action for a game's NAS row, from the last scan and the saved NAS record.
    fun nasAction(slug: String): NasAction {
        // Checks run in order and the first match decides. Without a Found scan the row offers
        // Install, and an active installer shows Installing.
        installTick; InstallEvents.tick
        val scan = (nasStates[slug] as? NasState.Found)?.scan ?: return NasAction.Install
        if (InstallEvents.active.contains(slug)) return NasAction.Installing                      // Auto APK install in progress
        // With no record, an already-installed package is adopted and written to prefs, so this
        // read can save a record as a side effect.
        val r = prefs.nasRecord(slug) ?: adoptInstalled(slug, scan) ?: return NasAction.Install  // not installed → Install
        val apk = scan.apk
        if (apk != null) {
            val installed = if (r.packageName.isNotBlank()) Installer.installedVersion(app, r.packageName) else null
            // apkRegressed covers a record whose data phase never finished and whose package is
            // now missing or below the recorded version: missing gives Install, older gives
            // Update.
            val apkRegressed = r.dataFingerprint.isBlank() && r.packageName.isNotBlank() &&
                (installed == null || installed < r.versionCode)   // data missing and apk below the recorded version
            if (apkRegressed) return if (installed == null) NasAction.Install else NasAction.Update
            if (installed == null) return NasAction.Install                              // externally uninstalled
            // Example: record versionCode 20 and installed 18 give Update; installed 20 goes on to
            // compare the recorded APK path, mtime and size with the scan.
            if (r.versionCode > 0 && installed < r.versionCode) return NasAction.Update   // update available

            // Compare the recorded apk (rel+mtime+size) with the scanned one: catches new APKs published without version bump.
            if (r.apkHref != apk.rel || r.apkMtime != apk.mtime || r.apkSize != apk.size)
                return NasAction.Update
            // Apk is current but the data was never installed
            if (r.dataFingerprint.isBlank()) return NasAction.Data
        }
        // Without an APK in the scan, or with it current, data decides: a fingerprint differing
        // from the scan's means Update, otherwise Run.
        return if (scan.dataFiles.isNotEmpty() && r.dataFingerprint != scan.fingerprint) NasAction.Update else NasAction.Run
    }

    // Start a data-only install once for games whose apk is installed at the recorded
    // version but whose data is missing.
    fun resumeNasData() {
        // Candidates: no transfer running, not tried before, not queued, a record with a package
        // but a blank data fingerprint, and the package installed at or above the recorded version
        // code. A package still below it is left for the install to finish.
        if (dav == null) return
        for (g in games) {
            val slug = g.slug
            if (nasProgress.containsKey(slug) || slug in autoDataTried) continue
            if (pendingNas?.first == slug) continue   // already queued
            val rec = prefs.nasRecord(slug) ?: continue
            if (rec.dataFingerprint.isNotBlank() || rec.packageName.isBlank()) continue
            val inst = Installer.installedVersion(app, rec.packageName) ?: continue
            if (inst >= rec.versionCode) { autoDataTried += slug; nasInstall(slug, dataOnly = true) }
        }
    }

    private fun uninstall(pkg: String) {
        // An installed package opens the system uninstall prompt; when it is already gone,
        // installTick is bumped so rows update at once.
        if (pkg.isNotBlank() && Installer.installedVersion(app, pkg) != null) {
            app.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))   // Uninstall: user confirmation required
        } else {
            toast = "이미 지워졌어요"
            installTick++
        }
    }
    fun uninstallFile(game: Game, f: GameFile) { prefs.record(game.slug, f.slot)?.let { uninstall(it.packageName) } }
    fun uninstallNas(slug: String) { prefs.nasRecord(slug)?.let { uninstall(it.packageName) } }

    // When the game's package is installed but no NAS record exists, save one from the
    // installed version and the current scan. Returns null when the package isn't installed.
    private fun adoptInstalled(slug: String, scan: NasScan): NasRecord? {
        // Only the package named in the game list entry is adopted. The record copies the
        // installed version code and the scan's APK path, mtime, size and fingerprint, so the next
        // nasAction check matches the scan.
        val pkg = games.firstOrNull { it.slug == slug }?.packageName.orEmpty()
        if (pkg.isBlank()) return null
        val inst = Installer.installedVersion(app, pkg) ?: return null
        val rec = NasRecord(pkg, inst, scan.apk?.rel.orEmpty(), scan.apk?.mtime ?: 0L, scan.apk?.size ?: 0L, scan.fingerprint)
        prefs.putNasRecord(slug, rec)
        return rec
    }

    // Whether any package known for the game is installed
    fun gameInstalled(g: Game): Boolean {
        installTick; InstallEvents.tick
        // Collects APK file records, the NAS record and the listed package; blank or repeated
        // names are harmless because any one installed package counts.
        val pkgs = g.files.filter { it.isApk }.mapNotNull { prefs.record(g.slug, it.slot)?.packageName } +
            listOfNotNull(prefs.nasRecord(g.slug)?.packageName, g.packageName)
        return pkgs.any { it.isNotBlank() && Installer.installedVersion(app, it) != null }
    }

    // Status from the game's local files and its NAS record
    fun gameStatus(g: Game): GameStatus {
        installTick; InstallEvents.tick
        // Busy wins over everything, then Get when nothing is installed; Update needs a NAS update
        // on a Found scan with an installed package, or any APK file whose action is Update.
        if (busyLabel(g) != null) return GameStatus.Busy
        if (!gameInstalled(g)) return GameStatus.Get
        val nasUpdate = nasStates[g.slug] is NasState.Found &&
            nasInstalled(g.slug) && nasAction(g.slug) == NasAction.Update
        val localUpdate = g.files.any { it.isApk && action(g, it) == FileAction.Update }
        return if (nasUpdate || localUpdate) GameStatus.Update else GameStatus.Run
    }

    // Number of pending updates shown on a tab
    fun tabUpdateCount(t: MainTab): Int = when (t) {
        // Games and Apps split the same list by isApp; Kit counts catalog apps whose status is
        // Update; other tabs show none.
        MainTab.Games -> games.count { !it.isApp && gameStatus(it) == GameStatus.Update }
        MainTab.Apps -> games.count { it.isApp && gameStatus(it) == GameStatus.Update }
        MainTab.Kit -> kit?.apps?.count { kitStatus(it) == KitStatus.Update } ?: 0
        else -> 0
    }

    // Pending updates across all games and kit apps
    fun pendingUpdateCount(): Int =
        games.count { gameStatus(it) == GameStatus.Update } +
            (kit?.apps?.count { kitStatus(it) == KitStatus.Update } ?: 0)
    // ──────────────── 게임 행 ────────────────

    /** 진행 중인 작업의 라벨 — 없으면 null. */
    fun busyLabel(g: Game): String? {
        val p = nasProgress[g.slug]
        // A NAS transfer is reported first: fraction 0.374 becomes 37%. Otherwise the first file
        // of the game with a progress entry is used, and an active installer returns an empty
        // label, which still counts as busy.
        if (p != null) return (if (p.data) "" else "") + (p.fraction * 100).toInt() + "%"
        val f = g.files.firstNotNullOfOrNull { progress[it.id] }
        if (f != null) return "" + (f * 100).toInt() + "%"
        if (nasStates[g.slug] is NasState.Found && nasAction(g.slug) == NasAction.Installing) return ""
        return null
    }

    /** 온라인이면 상세로, 오프라인이면 깔린 앱 중 실행 가능한 첫 패키지를 띄운다. */
    fun tapGame(g: Game) {
        // Online, the tap opens details. Offline, it launches the first package from the APK
        // records, the NAS record and the listed package, in that order, that has a launcher
        // activity.
        if (!offline) {
            open(g.slug)
            return
        }
        val names = g.files.filter { it.isApk }.mapNotNull { prefs.record(g.slug, it.slot)?.packageName } +
            listOfNotNull(prefs.nasRecord(g.slug)?.packageName, g.packageName)
        val intent = names.filter { it.isNotBlank() }
            .firstNotNullOfOrNull { app.packageManager.getLaunchIntentForPackage(it) }
        if (intent == null) {
            toast = "인터넷이 없어서 받을 수 없어요"
            return
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun nasInstalled(slug: String): Boolean {
        // 설치 변화 때 다시 계산되도록 두 틱을 읽어 둔다.
        installTick
        InstallEvents.tick
        // Only the NAS record's package and the listed package count here; records from direct APK
        // downloads do not.
        val names = listOfNotNull(
            prefs.nasRecord(slug)?.packageName,
            games.firstOrNull { it.slug == slug }?.packageName,
        )
        return names.any { it.isNotBlank() && Installer.installedVersion(app, it) != null }
    }

    fun runNas(slug: String) {
        // Launches the package named by the NAS record; nothing happens without a record.
        val record = prefs.nasRecord(slug) ?: return
        val intent = app.packageManager.getLaunchIntentForPackage(record.packageName)
        if (intent == null) {
            toast = "이 앱은 실행할 수 없어요"
            return
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun nasMessage(e: Throwable): String {
        // The first matching branch wins, so NAS status codes are reported before the generic
        // network and IO cases; storage errors are told apart by substrings of the exception
        // message.
        val msg = e.message.orEmpty()
        return when {
            e is NasException && (e.status == 401 || e.status == 403) ->
                "NAS 로그인에 실패했어요. 관리자에게 알려 주세요"
            e is NasException && e.message == "too_many" ->
                "파일이 너무 많아서 확인할 수 없어요 (5000개 초과)"
            e is NasException -> "NAS 응답에 문제가 있어요 (${e.status})"
            e is ApiException -> message(e)
            e is UnknownHostException || e is ConnectException ->
                "NAS에 연결하지 못했어요. 네트워크를 확인해 주세요"
            e is SSLException -> "NAS 보안 연결을 확인하지 못했어요"
            e is IOException && ("ENOSPC" in msg || "No space" in msg) -> "저장 공간이 부족해요"
            (e is IOException && ("EACCES" in msg || "Permission denied" in msg)) || e is SecurityException ->
                "저장 공간에 쓸 수 없어요. 파일 접근 권한을 확인해 주세요"
            e is IOException -> "받다가 멈췄어요. 다시 누르면 이어서 받아요"
            else -> "문제가 생겼어요"
        }
    }

    // ──────────────── 저장공간 권한 ────────────────

    fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun storageDialogAccepted() {
        storageDialog = false
    }

    fun storageDialogDismissed() {
        // Dismissing drops all three parked jobs, while accepting keeps them for onResume or the
        // permission result.
        storageDialog = false
        pendingNas = null
        pendingRom = null
        pendingKitBios = null
    }

    fun openStorageSettings() {
        // Tries the per-app all-files access screen first, then the general list, and shows a
        // toast only if both fail.
        val uri = Uri.parse("package:" + app.packageName)
        try {
            app.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            try {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e1: Exception) {
                toast = "설정을 열 수 없어요"
            }
        }
    }

    /** 권한 결과가 오면 미뤄 둔 작업을 한 번만 이어서 실행한다. */
    fun onStoragePermissionResult(granted: Boolean) {
        val nas = pendingNas
        val rom = pendingRom
        val kitBios = pendingKitBios
        // Parked jobs are read and cleared before acting, so each resumes at most once even if the
        // result arrives twice; a denial drops them all with one toast.
        if (nas == null && rom == null && kitBios == null) return
        pendingNas = null
        pendingRom = null
        pendingKitBios = null
        if (!granted) {
            toast = "저장공간 권한이 없으면 파일을 받을 수 없어요"
            return
        }
        if (nas != null) nasInstall(nas.first, nas.second)
        if (rom != null) romDownload(rom.first, rom.second)
        if (kitBios != null) biosDownload(kitBios.first, kitBios.second)
    }

    // ──────────────── NAS 설치 ────────────────

    fun nasInstall(slug: String, dataOnly: Boolean = false) {
        // Ignored without a client or while a transfer for the slug runs; a full install is also
        // blocked while the installer is active for the slug. Starting a full install clears the
        // auto-data mark so a later data-only pass may run again.
        val d = dav ?: return
        if (nasProgress.containsKey(slug)) return
        if (!dataOnly && InstallEvents.active.contains(slug)) return
        if (!dataOnly) autoDataTried.remove(slug)
        // Placeholder progress is set before launching, which shows the row as busy and blocks a
        // duplicate start.
        nasProgress[slug] = NasProgress("NAS 폴더를 확인하는 중…", 0, 0, 0L, 0L)
        viewModelScope.launch {
            try {
                performNas(d, slug, dataOnly)
            } catch (e: Exception) {
                toast = nasMessage(e)
            }
            // Removed after performNas returns or throws, including its early returns such as
            // waiting for storage access.
            nasProgress.remove(slug)
            installTick += 1
        }
    }

    /** NAS 파일이 기기에 놓일 위치. 허용 범위(Android/data 제외) 밖이면 null. */
    internal fun nasDest(f: NasFile, pkg: String): File? {
        // OBB files go to Android/obb plus the package only when the package looks like a dotted
        // Java name, such as com.example.game; data files are relative to the storage root, and
        // APK entries have no destination.
        val root = Environment.getExternalStorageDirectory()
        val base = when (f.group) {
            NasGroup.Obb -> if (Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+").matches(pkg)) File(root, "Android/obb/$pkg") else return null
            NasGroup.Data -> root
            NasGroup.Apk -> return null
        }
        // Every path segment must pass safeSegment, then the canonical path must stay inside the
        // base. Android/data and anything under it are refused case-insensitively, so a rel such
        // as Android/Data/x returns null.
        if (!f.rel.split('/').all { safeSegment(it) }) return null
        val target = File(base, f.rel)
        return try {
            val path = target.canonicalPath
            val rootPath = root.canonicalPath
            val basePath = base.canonicalPath
            val lower = path.lowercase(Locale.ROOT)
            val androidData = rootPath.lowercase(Locale.ROOT) + "/android/data"
            if (path.startsWith(basePath + File.separator) && lower != androidData && !lower.startsWith("$androidData/")) {
                target
            } else {
                null
            }
        } catch (e: IOException) {
            null
        }
    }

    /** zip 안의 파일을 하나씩 .part 로 받은 뒤 제자리로 옮긴다. 하나도 못 넣으면 실패. */
    internal fun unzipInto(zip: File, f: NasFile, dir: File, pkg: String) {
        // The zip's own folder becomes the prefix: rel a/b/data.zip puts entry c/d.bin at
        // a/b/c/d.bin. OBB zips are flattened to file names inside the package's OBB folder.
        val prefix = f.rel.substringBeforeLast('/', "")
        ZipInputStream(FileInputStream(zip).buffered()).use { zin ->
            var count = 0
            while (true) {
                val entry = zin.nextEntry ?: break
                if (entry.isDirectory) continue
                // Backslashes are normalized and leading slashes dropped before nasDest checks the
                // path; entries it rejects are skipped.
                val name = entry.name.replace('\\', '/').trimStart('/')
                val dest = (if (f.group == NasGroup.Obb) {
                    val fileName = name.substringAfterLast('/')
                    if (!fileName.endsWith("", ignoreCase = true)) continue
                    nasDest(NasFile(NasGroup.Obb, fileName, "", 0L, 0L, ""), pkg)
                } else {
                    val rel = if (prefix.isNotEmpty()) "$prefix/$name" else name
                    nasDest(NasFile(NasGroup.Data, rel, "", 0L, 0L, ""), pkg)
                }) ?: continue
                val parent = dest.parentFile
                if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("폴더를 만들지 못했어요: " + parent.name)
                }
                // Each entry is written to a .part sibling and moved over the destination only
                // once complete, so an interrupted extract leaves no truncated file under the real
                // name.
                val part = File(dest.parentFile, dest.name + ".part")
                FileOutputStream(part).use { zin.copyTo(it) }
                moveInto(part, dest)
                count++
            }
            // A zip whose entries were all directories or all rejected counts as a failure, so it
            // is not recorded as received.
            if (count == 0) {
                throw IOException(f.name + " 안에 넣을 파일이 없어요" + (if (f.group == NasGroup.Obb) "" else ""))
            }
        }
    }

    internal fun moveInto(part: File, dest: File) {
        // The old file is deleted first because renameTo may fail onto an existing file; if rename
        // still fails, for example across file systems, the part is copied and then removed.
        if (dest.exists()) dest.delete()
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
    }
    private suspend fun performNas(d: Dav, slug: String, dataOnly: Boolean) {
        // Rescans first so the install works from the current NAS contents; an empty result resets
        // the row to None.
        val scan = withContext(Dispatchers.IO) { scanFor(d, slug) }
        if (scan == null || scan.isEmpty) {
            nasStates[slug] = NasState.None
            toast = "NAS에 이 게임의 파일이 없어요"
            return
        }
        nasStates[slug] = NasState.Found(scan)

        val apk = scan.apk
        val data = scan.dataFiles
        val rec = prefs.nasRecord(slug)
        var pkg = rec?.packageName.orEmpty()
        var verCode = rec?.versionCode ?: 0L
        // 같은 APK가 이미 기록된 버전 이상으로 설치돼 있으면 APK는 다시 받지 않는다.
        val apkSkip = rec != null && apk != null &&
            pkg.isNotBlank() &&
            rec.apkHref == apk.rel && rec.apkMtime == apk.mtime &&
            rec.apkSize == apk.size &&
            (Installer.installedVersion(app, pkg) ?: -1L) >= rec.versionCode
        // apkSkip holds when the recorded APK path, mtime and size match the scan and the package
        // is installed at or above the recorded version; a missing package counts as -1, below any
        // recorded code of zero or more. wantsApk also excludes data-only runs.
        val wantsApk = apk != null && !dataOnly && !apkSkip
        // 패키지를 모르는데 OBB가 있으면, APK를 받아 패키지 이름만 읽는다(설치는 하지 않음).
        val wantsObbViaApk = apk != null && pkg.isBlank() && scan.obb.isNotEmpty()
        // When the package is unknown but OBB files exist, the APK is fetched only to learn the
        // package name, since OBB paths depend on it.
        val fetchApk = apk != null && (wantsApk || wantsObbViaApk)
        // 설치하는 경우엔 데이터를 설치가 끝난 뒤에 받으므로, 그 외에만 지금 저장소 접근을 물어본다.
        if (!wantsApk && data.isNotEmpty() && !hasStorageAccess()) {
            // Storage is requested only when data will be written now; when an APK is being
            // installed, data comes later through resumeNasData, so no prompt is shown yet.
            pendingNas = slug to dataOnly
            storageDialog = true
            return
        }
        // No APK and no known package leaves OBB files without a destination, so the install stops
        // with a message.
        if (pkg.isBlank() && scan.obb.isNotEmpty() && apk == null) {
            toast = "APK가 없어서 OBB 를 둘 곳을 알 수 없어요"
            return
        }

        // Ref holders let the progress helpers running on IO update the same counters that this
        // function reads afterwards.
        val done = Ref.LongRef()
        val total = Ref.LongRef()
        val idx = Ref.IntRef()
        val count = Ref.IntRef()
        val curName = Ref.ObjectRef<String?>().apply { element = "" }
        val lastPub = Ref.LongRef()
        val dataPhase = Ref.BooleanRef()

        // 진행 상황을 화면에 알린다. force가 아니면 너무 잦은 갱신은 건너뛴다.
        fun pub(force: Boolean) = publishNasProgress(lastPub, slug, curName, idx, count, done, total, dataPhase, force)

        var apkFile: File? = null
        if (fetchApk) {
            val have = prefs.nasFiles(slug)
            // Counts data still needed so the total covers the APK plus the data to come; a file
            // is pending when it has no safe destination, its recorded signature differs, or a
            // non-zip file's length is wrong.
            val pending = data.filter { f ->
                val dest = nasDest(f, pkg)
                dest == null || have[f.key] != f.sig ||
                    (!f.isZip && (!dest.isFile || dest.length() != f.size))
            }
            // Example: a 40MB APK and three pending files of 60MB in all give total 100MB and
            // count 4, with the APK as item 1.
            total.element = apk.size + pending.sumOf { it.size }
            count.element = pending.size + 1
            idx.element = 1
            curName.element = apk.name
            pub(true)
            val dir = downloadDir()
            val safeName = apk.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            // The mtime in the name makes a newly uploaded APK a new file, while the nas_ prefix
            // keeps start() from deleting it.
            val file = File(dir, "nas_${slug}_${apk.mtime}_$safeName")
            apkFile = file
            // The returned pair is taken as package name and version code; null means the APK
            // could not be read.
            val info: Pair<String, Long>? = withContext(Dispatchers.IO) {
                performNasInfo(dir, file, apk, d, this@MainViewModel, done, lastPub, slug, curName, idx, count, total, dataPhase)
            }
            // An unreadable APK is deleted and the install stops before any record is written.
            if (info == null) {
                file.delete()
                toast = "APK 파일을 읽지 못했어요"
                return
            }
            pkg = info.first
            verCode = info.second
            done.element = apk.size
        }

        // Only a real install writes the record and hands over to the installer; fetching just for
        // the package name falls through to the data phase.
        if (wantsApk && apkFile != null) {
            // 데이터가 남아 있으면 fingerprint를 비워 두어, 설치 뒤 이어받기가 데이터를 마저 받게 한다.
            prefs.putNasRecord(
                slug,
                NasRecord(pkg, verCode, apk.rel, apk.mtime, apk.size, if (data.isNotEmpty()) "" else scan.fingerprint)
            )
            installTick++
            toast = if (data.isNotEmpty())
                "설치를 시작해요. 설치가 끝나면 게임 데이터를 이어서 받아요"
            else
                "설치를 시작해요"
            // Returns without downloading data; the blank fingerprint lets resumeNasData start a
            // data-only pass once the package is installed at the recorded version.
            requestInstall(apkFile, slug)
            return
        }

        // 설치 직후 이어받는 중인지(데이터 fingerprint가 아직 비어 있음).
        val resume = rec != null && rec.dataFingerprint.isBlank()
        // resume is true when the record's fingerprint is blank, meaning an earlier install left
        // its data unfinished; dataPhase marks progress as data from here on.
        dataPhase.element = true
        val have = HashMap(prefs.nasFiles(slug))
        val todo = ArrayList<Pair<NasFile, File>>()
        var unsafe = 0
        for (f in data) {
            val dest = nasDest(f, pkg)
            if (dest == null) {
                unsafe++
                continue
            }
            // A data-only run that is not resuming re-downloads every file; otherwise a file is
            // fetched when its signature changed or a plain file's length differs. Zips are judged
            // by signature only, since their extracted contents are not checked.
            if (dataOnly && !resume || have[f.key] != f.sig ||
                (!f.isZip && (!dest.isFile || dest.length() != f.size))
            ) {
                todo.add(f to dest)
            }
        }
        // The APK share counts as already done when it was fetched in this call or when resuming
        // after its install. Example: a 40MB APK plus 160MB of data starts at 20%.
        val apkCounted = apk != null && (apkFile != null || resume)
        val apkBytes = if (apkCounted) apk.size else 0L
        total.element = todo.sumOf { it.first.size } + apkBytes
        count.element = todo.size + if (apkCounted) 1 else 0
        idx.element = if (apkCounted) 1 else 0
        done.element = apkBytes
        val pkgRef = Ref.ObjectRef<String?>().apply { element = pkg }

        // 받은 파일 목록은 20개마다, 그리고 중단되더라도 마지막에 한 번 저장한다.
        var unsaved = 0
        // The have map is saved every 20 finished files and once more in finally, so an
        // interruption loses at most the last 19 entries and the next run skips the rest.
        try {
            for ((f, dest) in todo) {
                idx.element++
                curName.element = f.name
                val base = done.element
                pub(true)
                withContext(Dispatchers.IO) {
                    performNasDownload(dest, f, this@MainViewModel, slug, d, curName, pkgRef, done, lastPub, idx, count, total, dataPhase)
                }
                // Progress is set to the exact file boundary after each file, so callback counts
                // cannot drift the total; the signature is recorded only once the file is
                // complete.
                done.element = base + f.size
                have[f.key] = f.sig
                if (++unsaved >= 20) {
                    prefs.putNasFiles(slug, have)
                    unsaved = 0
                }
            }
        } finally {
            if (unsaved > 0) prefs.putNasFiles(slug, have)
        }

        // NAS에서 사라진 파일은 로컬에서도 지운다(목록이 지나치게 크면 건너뜀).
        if (data.size < 5000) {
            // Files recorded as received but no longer listed on the NAS are deleted and dropped
            // from the map; skipped when the listing has 5000 or more entries.
            val keys = data.mapTo(HashSet()) { it.key }
            val stale = have.keys.filter { it !in keys }
            if (stale.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    performNasCleanup(stale, this@MainViewModel, pkgRef)
                }
                for (key in stale) have.remove(key)
                prefs.putNasFiles(slug, have)
            }
        }

        // The existing record keeps its APK fields and takes the package and new fingerprint;
        // without a record, one is built with empty APK fields.
        val newRec = rec?.copy(packageName = pkg, dataFingerprint = scan.fingerprint)
            ?: NasRecord(pkg, verCode, "", 0L, 0L, scan.fingerprint)
        prefs.putNasRecord(slug, newRec)
        installTick++
        toast = "게임 데이터를 모두 받았어요" +
            if (unsafe > 0) " (안전하지 않은 경로 ${unsafe}개는 건너뛰었어요)" else ""
    }

    /** 진행 상태를 200ms 에 한 번만 갱신 (force 면 바로 갱신) */
    internal fun publishNasProgress(
        lastPub: Ref.LongRef,
        slug: String,
        curName: Ref.ObjectRef<String?>,
        idx: Ref.IntRef,
        count: Ref.IntRef,
        done: Ref.LongRef,
        total: Ref.LongRef,
        dataPhase: Ref.BooleanRef,
        force: Boolean = false,
    ) {
        // Shared by the APK and data phases and by the IO helpers; each accepted call stores a
        // fresh NasProgress built from the current counters.
        val now = SystemClock.elapsedRealtime()
        // Updates are throttled to one per 200 ms, and force bypasses the throttle so a final
        // state is never dropped; lastPub is shared across calls, so one LongRef paces one transfer.
        if (force || now - lastPub.element > 200L) {
            lastPub.element = now
            nasProgress[slug] = NasProgress(curName.element.orEmpty(), idx.element, count.element, done.element, total.element, dataPhase.element)
        }
    }

    fun selectRomFolder(f: String?) {
        // Bumps romTick so ROM rows recheck their files for the chosen folder.
        romFolder = f
        romTick++
    }

    fun refreshRoms() {
        romTick++
    }

    private fun resetRoms() {
        romFolder = null
        roms = emptyList()
        romError = null
        romsLoaded = false
        romProgress.clear()
    }

    fun loadRoms(force: Boolean = false) {
        // Skips while a load runs or when loaded and not forced; an error text returned by the
        // list goes to romError, while a failed request maps through message().
        if (romsLoading || (romsLoaded && !force)) return
        romsLoading = true
        viewModelScope.launch {
            try {
                val r: RomList = withContext(Dispatchers.IO) { fetchRomList() }
                roms = r.platforms
                romError = r.error
                romsLoaded = true
                romsLoadedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                if (e is ApiException && e.status == 401) onApiError(e) else romError = message(e)
            }
            romsLoading = false
        }
    }

    /**
     * Path segments joined with a slash, used as the key for progress, folder mtime records and
     * duplicate checks.
     */
    fun romKey(g: RomGame): String = g.path.joinToString("/")

    val romStyleEsde: Boolean get() = frontendKey == "esde"

    /**
     * Changing the frontend also changes romStyleEsde and the default BIOS folders, so romTick is
     * bumped to recheck files.
     */
    fun changeFrontend(key: String) {
        prefs.frontend = key
        frontendKey = key
        romTick++
    }

    val defaultExportFrontend: Frontend
        get() = when (frontendKey) {
            "pegasus" -> Frontend.Pegasus
            "retroarch" -> Frontend.RetroArch
            else -> Frontend.EsDe
        }

    internal fun romDest(p: RomPlatform, g: RomGame, esde: Boolean = romStyleEsde): File? {
        // Every segment of the platform folder and ROM path must be safe; the ROM lands as ROMs,
        // the folder name for the chosen style, then the last path segment, and must resolve
        // inside that folder.
        if (!safeSegment(p.folder) || g.path.isEmpty()) return null
        if (g.path.any { !safeSegment(it) }) return null
        val folder = RomNames.folderName(p.folder, esde)
        return try {
            val base = File(Environment.getExternalStorageDirectory(), "ROMs/$folder")
            val out = File(base, g.path.last())
            if (out.canonicalPath.startsWith(base.canonicalPath + File.separator)) out else null
        } catch (_: IOException) { null }
    }

    /** dest 에 받아 둔 롬이 이 항목과 맞는지 */
    private fun romMatches(dest: File, g: RomGame): Boolean = if (g.kind == "folder")
        // 폴더 롬은 받을 때 기록해 둔 mtime 으로 비교
        dest.isDirectory && prefs.romFolderMtime(romKey(g)) == g.mtime
    else dest.isFile && (g.size <= 0L || dest.length() == g.size)

    /** 현재 style 경로를 먼저, 없으면 반대 style 경로도 검사 */
    private fun romLocate(p: RomPlatform, g: RomGame): File? {
        // Tries the current naming style first, then the other, so a ROM saved before a frontend
        // change still counts as downloaded.
        for (esde in listOf(romStyleEsde, !romStyleEsde)) {
            val dest = romDest(p, g, esde) ?: continue
            if (romMatches(dest, g)) return dest
        }
        return null
    }

    /** 이 롬이 이미 이 폰에 다 받아져 있는지 */
    fun romDownloaded(p: RomPlatform, g: RomGame): Boolean { @Suppress("UNUSED_EXPRESSION") romTick; return romLocate(p, g) != null }

    /** 받아 둔 롬 삭제 */
    fun romDelete(p: RomPlatform, g: RomGame) {
        // Deletion is refused while the same ROM is downloading; without storage access only the
        // dialog opens and nothing is queued.
        val key = romKey(g)
        if (key in romProgress) return
        // 권한이 없으면 묻고 지우지 않음
        if (!hasStorageAccess()) { storageDialog = true; return }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { deleteRomFiles(this@MainViewModel, p, g) }
            prefs.removeRomFolder(key)   // 실체가 없어도 받은 기록은 정리
            romTick++
            toast = if (ok) "지웠어요: ${g.title}" else "일부를 지우지 못했어요"
        }
    }

    fun romDownload(p: RomPlatform, g: RomGame) {
        // Order of checks: in-progress guard, client, safe path, then storage access; only the
        // last parks the job for later.
        val key = romKey(g)
        if (key in romProgress) return
        val d = dav ?: run {
            toast = "NAS 정보를 아직 못 받았어요. 잠시 뒤에 다시 눌러 주세요"; return
        }
        if (romDest(p, g) == null) {
            toast = "안전하지 않은 경로라 받지 않았어요"; return
        }
        // 권한이 없으면 받을 롬을 기억해 두고 권한부터 물음
        if (!hasStorageAccess()) { pendingRom = p to g; storageDialog = true; return }
        romProgress[key] = NasProgress("확인하는 중…", 0, 0, 0, 0)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadRomFiles(this@MainViewModel, d, p, g, key) }
                // 어느 폴더에 받았는지 토스트에 표시
                val landed = romDest(p, g)?.parentFile?.name ?: p.folder
                // The folder name comes from the destination's parent, so it reflects the current
                // naming style.
                toast = "받았어요: ROMs/$landed/${g.path.last()}"
            } catch (e: Exception) { toast = nasMessage(e) }
            // Releases the key and rechecks rows after success or failure.
            romProgress.remove(key); romTick++
        }
    }

    /**
     * Runs on IO. Folder ROMs copy every file from a NAS walk into the destination folder and then
     * record the folder's mtime; single-file ROMs download unless a file of the listed size is
     * already there.
     */
    internal fun fetchRom(d: Dav, p: RomPlatform, g: RomGame, key: String) {
        val dest = romDest(p, g) ?: throw IOException("안전하지 않은 경로예요")
        var done = 0L
        var total = 0L
        var index = 0
        var count = 0
        var name = g.path.last()
        var lastPub = 0L

        // Publishes progress at most every 200 ms unless forced.
        fun pub(force: Boolean = false) {
            // The same 200 ms throttle as publishNasProgress, kept in local variables because the
            // whole transfer runs in this one call.
            val now = SystemClock.elapsedRealtime()
            if (force || now - lastPub > 200L) {
                lastPub = now
                romProgress[key] = NasProgress(name, index, count, done, total)
            }
        }

        if (g.kind == "folder") {
            val files = d.walkAbs(g.path)
            if (files.isEmpty()) throw IOException("폴더가 비어 있어요")
            total = files.sumOf { it.size }
            count = files.size
            val root = dest.canonicalPath
            for (f in files) {
                index++
                name = f.rel.last()
                val out = File(dest, f.rel.joinToString("/"))
                // Skip entries that would resolve outside the destination folder.
                if (!out.canonicalPath.startsWith(root + File.separator)) continue
                // Entries resolving outside the destination are skipped without counting their
                // bytes as done.
                pub(true)
                // Complete files are skipped and counted as done, so an interrupted folder
                // download continues where it stopped.
                if (out.isFile && f.size > 0L && out.length() == f.size) {
                    done += f.size
                    continue
                }
                val parent = out.parentFile!!
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("폴더를 만들지 못했어요: " + parent.name)
                }
                // done is reset to base plus the file size after each file, like the NAS data
                // loop.
                val base = done
                val part = File(parent, out.name + ".part")
                d.download(f.url, part, f.size) { n ->
                    done += n
                    pub()
                }
                moveInto(part, out)
                done = base + f.size
            }
            // Recording the mtime is what lets a folder ROM count as downloaded later; an
            // interrupted folder is not recorded.
            prefs.putRomFolder(key, g.mtime)
        } else {
            // A single file of the listed size counts as done; a listed size of 0 or less
            // downloads again.
            if (dest.isFile && g.size > 0L && dest.length() == g.size) return
            total = g.size
            count = 1
            index = 1
            pub(true)
            val parent = dest.parentFile!!
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw IOException("폴더를 만들지 못했어요: " + parent.name)
            }
            val part = File(parent, dest.name + ".part")
            d.download(d.url(g.path, false, true), part, g.size) { n ->
                done += n
                pub()
            }
            moveInto(part, dest)
        }
    }

    internal fun collectExport(f: Frontend, scope: List<RomPlatform>, notes: MutableList<String>): List<ExportPlatform> {
        // Groups downloaded ROMs by the directory they were found in, since romLocate may find
        // them under either naming style; skipped counts become notes for the user.
        val out = ArrayList<ExportPlatform>()
        var skippedFolders = 0
        var skippedOutside = 0
        for (platform in scope) {
            val esde = RomNames.esde(platform.folder)
            val byDir = LinkedHashMap<File, MutableList<ExportItem>>()
            for (game in platform.games) {
                val file = romLocate(platform, game) ?: continue
                val dir = file.parentFile ?: continue
                // Frontends other than ES-DE cannot point at a folder ROM, so folder entries are
                // excluded for them.
                if (f != Frontend.EsDe && game.kind == "folder") {
                    skippedFolders++
                    continue
                }
                // For ES-DE a ROM is exported only from a directory whose name matches the
                // platform's ES-DE name, ignoring case.
                if (f == Frontend.EsDe && (esde == null || !dir.name.equals(esde, ignoreCase = true))) {
                    skippedOutside++
                    continue
                }
                byDir.getOrPut(dir) { ArrayList() }
                    .add(ExportItem(game.title, file, game.kind == "folder", game.coverUrl))
            }
            for ((dir, items) in byDir) {
                out.add(ExportPlatform(platform.folder, platform.name, dir, items))
            }
        }
        if (skippedFolders > 0) {
            notes.add("폴더로 받은 롬 ${skippedFolders}개는 이 프로그램이 파일 하나씩만 가리킬 수 있어서 뺐어요")
        }
        if (skippedOutside > 0) {
            notes.add("ES-DE 폴더 밖에 있거나 ES-DE 이름이 없는 기종의 롬 ${skippedOutside}개는 뺐어요")
        }
        return out
    }

    fun romDownloadedCount(scope: List<RomPlatform>): Int {
        var n = 0
        for (platform in scope) {
            // Counts ROMs found under either naming style.
            n += platform.games.count { romLocate(platform, it) != null }
        }
        return n
    }

    fun romMisplaced(scope: List<RomPlatform>, toEsde: Boolean = romStyleEsde): List<Misplaced> {
        // Lists platforms whose files sit under the other style's folder. Platforms with no ES-DE
        // name, an ES-DE name equal to the folder, or an unsafe folder are skipped, since nothing
        // would move.
        val root = File(Environment.getExternalStorageDirectory(), "ROMs")
        val out = ArrayList<Misplaced>()
        for (platform in scope) {
            val esde = RomNames.esde(platform.folder)
            if (esde == null || esde.equals(platform.folder, ignoreCase = true) || !safeSegment(platform.folder)) continue
            val from = if (toEsde) platform.folder else esde
            if (!File(root, from).isDirectory) continue
            val n = platform.games.count { game ->
                val old = romDest(platform, game, !toEsde)
                old != null && romMatches(old, game)
            }
            // Only platforms with at least one matching ROM in the old location are reported.
            if (n > 0) out.add(Misplaced(from, if (toEsde) esde else platform.folder, n))
        }
        return out
    }

    /**
     * Total ROMs that would move into ES-DE folders.
     */
    fun esdeMisplaced(scope: List<RomPlatform>): Int = romMisplaced(scope, true).sumOf { it.count }

    internal fun migrateRoms(scope: List<RomPlatform>, toEsde: Boolean): Pair<Int, Int> {
        // Moves each matching ROM from the other style's path by rename; an existing target or a
        // failed rename leaves it in place and counts as kept. Returns moved to kept.
        val root = File(Environment.getExternalStorageDirectory(), "ROMs")
        var moved = 0
        var kept = 0
        for (platform in scope) {
            val esde = RomNames.esde(platform.folder)
            if (esde == null || esde.equals(platform.folder, ignoreCase = true) || !safeSegment(platform.folder)) continue
            for (game in platform.games) {
                val from = romDest(platform, game, !toEsde) ?: continue
                val to = romDest(platform, game, toEsde)
                if (to == null || !romMatches(from, game)) continue
                if (!to.exists()) {
                    val parent = to.parentFile!!
                    // Parent directories are created on demand; renameTo moves folder ROMs as well
                    // as single files.
                    if ((parent.isDirectory || parent.mkdirs()) && from.renameTo(to)) {
                        moved++
                        continue
                    }
                }
                kept++
            }
            // Removes the old folder; only succeeds once it is empty.
            File(root, if (toEsde) platform.folder else esde).delete()
        }
        return moved to kept
    }

    fun tidyRomFolders() {
        if (tidyRunning) return
        if (!hasStorageAccess()) {
            storageDialog = true
            return
        }
        // The style and ROM list are captured before launching, so a change during the run does
        // not affect it.
        val toEsde = romStyleEsde
        val scope = roms
        tidyRunning = true
        tidyResult = null
        viewModelScope.launch {
            val (moved, kept) = withContext(Dispatchers.IO) { TidyRomFoldersTask(this@MainViewModel, scope, toEsde).execute() }
            // The moved count is always shown, the kept count only when above zero; romTick then
            // rechecks every ROM row.
            tidyResult = "롬 ${moved}개를 옮겼어요" +
                (if (kept > 0) " (이미 있거나 옮기지 못한 ${kept}개는 그대로 뒀어요)" else "")
            tidyRunning = false
            romTick++
        }
    }

    fun exportGamelist(f: Frontend, allPlatforms: Boolean, current: RomPlatform, covers: Boolean, migrate: Boolean) {
        if (exportRunning) return
        if (!hasStorageAccess()) {
            storageDialog = true
            return
        }
        // Scope is all loaded platforms or only the current one; exportRunning blocks a second
        // start until it is cleared.
        val scope = if (allPlatforms) roms else listOf(current)
        exportRunning = true
        exportStatus = "준비하는 중…"
        exportFraction = 0f
        viewModelScope.launch {
            runExportGamelist(f, migrate, scope, covers, api)
        }
    }

    /**
     * One line of the tidy prompt: the folder names ROMs move from and to, and how many would
     * move.
     */
    class Misplaced(val from: String, val to: String, val count: Int)
}
