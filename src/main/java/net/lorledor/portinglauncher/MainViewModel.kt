package net.lorledor.portinglauncher

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val app: Application = app
    val prefs = Prefs(app)
    /**
     * The lambda reads prefs.token each time it is invoked, so changes to the token are seen
     * without rebuilding Api.
     */
    val api = Api { prefs.token }
    internal lateinit var dav: Dav

    private var started = false

    var screen by mutableStateOf<Screen>(Screen.Boot)
        private set
    var member by mutableStateOf<Member?>(null)
        private set
    var games by mutableStateOf<List<Game>>(emptyList())
        private set
    var offline by mutableStateOf(false)        // 캐시로 목록 표시 중
        private set
    // 보기방식: true=타일형 / false=이미지형.
    var tileView by mutableStateOf(prefs.getTileView())
        private set
    fun chooseTileView(v: Boolean) { tileView = v; prefs.setTileView(v) }
    var sortMode by mutableStateOf(prefs.getSortMode())
        private set
    fun chooseSortMode(v: String) { sortMode = v; prefs.setSortMode(v) }
    // 시리즈·번호 묶음
    var groupSeries by mutableStateOf(prefs.getGroupSeries())
        private set
    fun chooseGroupSeries(v: Boolean) { groupSeries = v; prefs.setGroupSeries(v) }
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
    internal var pendingInstall: Pair<File, String>? = null
    internal var pendingNas: Pair<String, Boolean>? = null
    internal var lastLauncherCheck = 0L          // 마지막 버전 확인 시각
    var installTick by mutableIntStateOf(0)
        internal set
    val progress = mutableStateMapOf<String, Float>()

    // ── 백업(NAS) ──

    var nas by mutableStateOf<NasConfig?>(null)
        private set
    val nasStates = mutableStateMapOf<String, NasState>()
    val nasProgress = mutableStateMapOf<String, NasProgress>()   // 현재 백업/복원 진행
    var storageDialog by mutableStateOf(false)
        private set
    private val autoDataTried = HashSet<String>()
    private val coverCache = HashMap<String, String>()

    // ── 목록 썸네일 비트맵 캐시 ──

    private val thumbs = LruCache<String, Bitmap>(24)

    // ── 버그리포트 ──

    var tab by mutableStateOf(MainTab.Games)
        private set

    init {
        // 이전 버전에서 업데이트된 경우 한 번 알린다
        val saved = prefs.getLastSeenVersion()
        // Only stored values 1..53 show the notice. Writing 54 right after means it appears once,
        // and later launches stay quiet.
        if (saved in 1..53) toast = "런처가 업데이트되었어요 (v1.3.48)"
        prefs.setLastSeenVersion(54)
    }
    private var tabBeforeReport = MainTab.Games   // 리포트 탭에서 돌아갈 곳

    var kit by mutableStateOf<Kit?>(null)
        private set
    var kitLoading by mutableStateOf(false)
        private set
    var kitError by mutableStateOf<String?>(null)
        private set
    var kitSystem by mutableStateOf<KitSystem?>(null)   // 선택된 시스템 섹션
        private set
    val kitProgress = mutableStateMapOf<String, Float>()   // 다운+설치 진행
    var kitTick by mutableIntStateOf(0)
        private set
    private var kitLoadedAt = 0L
    private var pendingKitBios: Pair<KitSystem, KitBiosFile>? = null

    val report = BugReportForm()
    var reportSending by mutableStateOf(false)
        private set
    var reportProgress by mutableStateOf(0f)
        private set
    var compressOffer by mutableStateOf<CompressOffer?>(null)
        private set
    var compressing by mutableStateOf(false)
        private set
    var compressProgress by mutableStateOf(0f)
        private set
    private var compressJob: kotlinx.coroutines.Job? = null
    var notifyEnabled by mutableStateOf(prefs.getNotifyEnabled())
        private set
    private val scanGate = kotlinx.coroutines.sync.Semaphore(3)   // 스캔 최대 3개 병렬

    // ── 프론트엔드 ROM ──

    var roms by mutableStateOf<List<RomGame>>(emptyList())
        private set
    var romError by mutableStateOf<String?>(null)
        private set
    var romsLoading by mutableStateOf(false)
        private set
    val romProgress = mutableStateMapOf<String, NasProgress>()   // 파일별 진행
    var romTick by mutableIntStateOf(0)
        private set
    var romFolder by mutableStateOf<String?>(null)           // 스캔된 frontend 폴더
        private set
    private var romsLoaded = false
    private var romsLoadedAt = 0L
    private var pendingRom: Pair<RomPlatform, RomGame>? = null
    var frontendKey by mutableStateOf(prefs.frontend)
        private set

    var exportRunning by mutableStateOf(false)
        private set
    var exportStatus by mutableStateOf("")
        private set
    var exportFraction by mutableStateOf(0f)
        private set
    var exportReport by mutableStateOf<ExportReport?>(null)
        private set
    var tidyRunning by mutableStateOf(false)
        private set
    var tidyResult by mutableStateOf<TidyResult?>(null)
        private set

    /**
     * Falls back to internal storage when external storage is unavailable and getExternalFilesDir
     * returns null.
     */
    internal fun downloadDir(): File = File(app.getExternalFilesDir(null) ?: app.filesDir, "downloads")

    fun start() {
        // Runs once per view model. Later calls return at once, so cleanup and the network check
        // are not repeated.
        if (started) return
        started = true
        // 남은 설치용 APK 정리(nas_ 로 시작하는 파일은 제외)
        try {
            // listFiles is null when the folder doesn't exist. Any delete failure is ignored,
            // because leftover files must not block startup.
            downloadDir().listFiles()
                ?.filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) && !it.name.startsWith("nas_") }
                ?.forEach { it.delete() }
        } catch (e: Exception) {
        }
        UpdateCheck.apply(app, prefs.getNotifyEnabled())
        if (prefs.token == null) {
            screen = Screen.Login
            return
        }
        viewModelScope.launch {
            try {
                val m = withContext(Dispatchers.IO) { api.me() }
                member = m
                if (m.status == "approved") {
                    // The member is cached only when approved, which is what cachedMember expects.
                    saveMember(m)
                    screen = Screen.List
                    loadGames()
                    checkLauncher(true)
                } else {
                    screen = Screen.Pending
                }
            } catch (e: Exception) {
                // 네트워크 실패 시 캐시된 회원 정보와 목록으로 오프라인 진입
                val cached = if (e is IOException) cachedMember() else null
                // Offline entry needs both a cached approved member and a cached game list. If
                // either is missing, the error path runs instead.
                if (cached != null && prefs.gamesCache != null) {
                    member = cached
                    offline = true
                    screen = Screen.List
                    loadGames()
                } else {
                    handleStartError(e)
                }
            }
        }
    }

    private fun saveMember(member: Member) {
        prefs.memberCache = JSONObject()
            .put("username", member.username)
            .put("name", member.name)
            .put("status", member.status)
            .put("avatar", member.avatar ?: JSONObject.NULL)
            .toString()
    }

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
            // A cached member whose status isn't approved counts as no cache, so offline entry is
            // possible only for approved members.
            return if (cached.status == "approved") cached else null
        } catch (e: Exception) {
            return null
        }
    }

    private fun handleStartError(e: Exception) {
        // A 401 drops the saved token, so the next start goes straight to Login.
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
        // trimEnd keeps a single slash before /auth/ even if the base ends with one.
        val url = "https://portal.example/launcher".trimEnd('/') + "/auth/" + provider + "?app=1"
        try {
            // The application context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            error = "브라우저를 열 수 없어요"
        }
    }
}
