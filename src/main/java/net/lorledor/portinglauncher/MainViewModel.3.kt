package net.lorledor.portinglauncher

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(private val app: Application) : AndroidViewModel(app) {
    private var kitLoadedAt = 0L
    private var romsLoadedAt = 0L

    private val prefs: Prefs
    private val api: Api

    private val coverCache = HashMap<String, String>()

    var tab by mutableStateOf(MainTab.entries.first()); private set
    private var tabBeforeReport: MainTab = tab

    /** 키트 카탈로그. null이면 아직 안 받았다. */
    var kit by mutableStateOf<KitData?>(null); private set
    var kitLoading by mutableStateOf(false); private set
    var kitError by mutableStateOf<String?>(null); private set
    var kitSystem by mutableStateOf<String?>(null); private set

    /** 다운로드/설치 중인 항목의 진행도. 앱은 키가 "app:"+앱id. */
    val kitProgress = mutableStateMapOf<String, Float>()

    private var kitTick by mutableIntStateOf(0)

    enum class KitStatus { Get, Update, Run, Busy }

    /** 게임 목록을 받는다. pull이면 당겨서 새로고침한 것이라 커버 캐시도 비운다. */
    fun loadGames(pull: Boolean) {
        if (refreshing) return
        if (pull && launcherUpdate == null) checkLauncher()
        // The spinner shows for a pull or when there is nothing to show yet; a background reload
        // keeps the current list on screen.
        refreshing = pull || games.isEmpty()
        viewModelScope.launch {
            try {
                // NAS 설정: 401은 위로 올려 보내고, 연결이 끊기면 지금 값을, 다른 서버 오류면 null을 쓴다
                val cfg = try {
                    withContext(Dispatchers.IO) { api.fetchNas() }
                } catch (e: ApiException) {
                    if (e.status == 401) throw e
                    null
                } catch (e: IOException) {
                    nas
                }
                if (pull) coverCache.clear()
                applyNas(cfg)
                val raw = withContext(Dispatchers.IO) { api.fetchGamesRaw() }
                games = api.parseGames(raw)
                // The raw body is cached only after it parsed, so a malformed response never
                // replaces the last good copy.
                prefs.gamesCache = raw
                offline = false
                gamesError = null
                resumeNasData()
                scanAllNas(pull)
            } catch (e: ApiException) {
                if (e.status == 403 && e.code == "pending") {
                    screen = Screen.Pending
                } else {
                    gamesError = message(e)
                    onApiError(e)
                }
            } catch (e: IOException) {
                offline = true
                // 오프라인이면 마지막으로 받은 목록을 보여 준다
                if (games.isEmpty()) {
                    val cached = prefs.gamesCache
                    if (cached != null) {
                        games = try {
                            api.parseGames(cached)
                        } catch (e: Exception) {
                            // An unreadable cache counts as empty, which leads to the error below.
                            emptyList()
                        }
                    }
                }
                // Offline with a list (fresh or from the cache) is not an error; the error shows
                // only when there is nothing to display.
                if (games.isEmpty()) {
                    gamesError = message(e)
                    onApiError(e)
                }
            } catch (e: Exception) {
                gamesError = message(e)
                onApiError(e)
            }
            // Every exception is caught above, so the refresh flag is always cleared and the
            // install tick is always bumped.
            refreshing = false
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
        // The return tab is recorded only when entering Report, so selecting Report twice does not
        // make Report its own return target.
        if (t == MainTab.Report && tab != MainTab.Report) tabBeforeReport = tab
        tab = t
        // A tab reloads once it is more than 30000 ms (30 s) old.
        if (t == MainTab.Roms) loadRoms(System.currentTimeMillis() - romsLoadedAt > 30000L)
        if (t == MainTab.Kit) loadKit(System.currentTimeMillis() - kitLoadedAt > 30000L)
    }

    fun closeReport() {
        tab = tabBeforeReport
    }

    /** 키트 목록을 받는다. force가 아니면 이미 받은 목록을 그대로 쓴다. */
    fun loadKit(force: Boolean = false) {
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

    fun openKitSystem(system: String) {
        kitSystem = system
    }

    /** 키트 앱 행의 상태: 받는 중, 설치됨(실행), 버전이 달라 업데이트, 미설치(받기). */
    fun kitStatus(a: KitApp): KitStatus {
        // 설치 상태가 바뀌면 다시 계산되도록 두 값을 읽어 둔다
        installTick
        InstallEvents.tick
        // Busy is checked first so the row does not change while a download is running.
        if (kitProgress.containsKey("app:" + a.id)) return KitStatus.Busy
        if (a.packageName.isNotBlank() && Installer.installedVersion(app, a.packageName) != null) {
            // 설치돼 있어도 카탈로그 버전과 다르면 "업데이트"로 알린다
            val installed = Installer.installedVersionName(app, a.packageName).orEmpty()
            // A blank version on either side means Run. For example, installed "1.2" with catalog
            // "1.3" gives Update.
            val updated = a.version.isNotBlank() && installed.isNotBlank() && installed != a.version
            return if (updated) KitStatus.Update else KitStatus.Run
        }
        return KitStatus.Get
    }

    /** 키트 카드 한 장을 눌렀을 때 — 설치됐으면 실행, 아니면 설치. */
    fun kitAppTap(a: KitApp) {
        when (kitStatus(a)) {
            KitStatus.Busy -> {}
            KitStatus.Run -> {
                val launch = app.packageManager.getLaunchIntentForPackage(a.packageName)
                if (launch == null) {
                    setToast("이 앱은 실행할 수 없어요")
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
        // Marking the key before the coroutine starts makes a second tap return Busy right away.
        kitProgress[key] = 0f
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadKitApp(a, key) }
                // Only an unreadable APK is deleted; after an IOException the file is left in
                // place.
                if (Installer.apkInfo(app, file) == null) {
                    file.delete()
                    setToast("APK 파일을 읽지 못했어요")
                } else {
                    installTick++
                    requestInstall(file)
                }
            } catch (e: IOException) {
                setToast("받다가 멈췄어요. 다시 누르면 이어서 받아요")
            } catch (e: Exception) {
                onApiError(e)
            }
            // Removing the key on every outcome clears Busy.
            kitProgress.remove(key)
        }
    }

    /** 저장된 BIOS 디렉터리. 없으면 프론트엔드별 기본값으로 폴백한다. */
    fun biosDirRel(system: String): String {
        prefs.biosDir(system)?.let { return it }
        // retroarch gives "RetroArch/system", and "switch" uses it too. Other frontends give
        // "ES-DE/BIOS", and switch gives "ES-DE/BIOS/Switch".
        val base = if (frontendKey == "retroarch") "RetroArch/system" else "ES-DE/BIOS"
        return if (system == "switch" && frontendKey != "retroarch") "$base/Switch" else base
    }
}
