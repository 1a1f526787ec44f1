package net.lorledor.portinglauncher

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(private val app: Application) : AndroidViewModel(app) {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    val progress = SnapshotStateMap<String, Float>()
    // NAS 모드: WebDAV 클라이언트(null 이면 서버 모드) + 게임별 설치 상태
    var dav: Dav? = null
    private val nasStates = SnapshotStateMap<String, NasState>()
    // slug → 커버 URL (빈 문자열은 커버 없음)
    private val coverCache = HashMap<String, String>()
    private var lastLauncherCheck = 0L
    // 설치 권한 결정을 기다리는 동안 미뤄둔 설치 (apk 파일, slug)
    private var pendingInstall: Pair<File, String?>? = null
    // 모든 파일 접근 허용 결정을 기다리는 동안 미뤄둔 NAS 데이터 내려받기 (slug, 데이터전용여부)
    private var pendingNas: Pair<String, Boolean>? = null
    // 모든 파일 접근 허용 결정을 기다리는 동안 미뤄둔 롬 내려받기
    private var pendingRom: Pair<RomPlatform, RomGame>? = null
    private var pendingKitBios: Pair<KitSystem, KitBiosFile>? = null

    // 아이콘 URL 이 있으면 그 이미지, 없거나 받지 못하면 커버 썸네일
    suspend fun iconFor(g: Game): Bitmap? {
        val url = g.iconUrl ?: return thumbFor(g)
        return thumb(url) ?: thumbFor(g)
    }

    suspend fun thumbFor(g: Game): Bitmap? {
        g.thumbUrl?.let { return thumb(it) }
        val d = dav ?: return null
        // The lock covers only the map access, never the network lookup. Two callers may both look
        // up the same slug; the last one to write wins.
        val cachedUrl = synchronized(coverCache) { coverCache[g.slug] }
        val url: String?
        if (cachedUrl != null) {
            // An empty cached value means "looked up, no cover", so it maps back to null.
            url = cachedUrl.ifEmpty { null }
        } else {
            url = try {
                withContext(Dispatchers.IO) {
                    // 게임 폴더 cover.png → MM 부가 데이터(캐시) 순서로 탐색
                    d.firstExisting(g.slug, listOf(gameCover(g.dir), Dav.MM_COVER))
                }
            } catch (e: Exception) {
                return null
            }
            // An empty string records that the lookup found no cover, so later calls skip the
            // WebDAV request. A thrown lookup returns before this point and is tried again next
            // time.
            synchronized(coverCache) { coverCache[g.slug] = url ?: "" }
        }
        return url?.let { thumb(it, d.authHeader) }
    }

    fun action(game: Game, f: GameFile): FileAction {
        // 틱을 읽어 설치 상태가 바뀌면 다시 계산되게 한다
        var v = installTick; v = InstallEvents.tick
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
        val rec = prefs.record(game.slug, f.slot) ?: return
        val intent = app.packageManager.getLaunchIntentForPackage(rec.packageName)
        if (intent == null) { setToast("이 앱은 실행할 수 없어요"); return }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openLink(url: String) {
        try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            setToast("링크를 열 수 없어요")
        }
    }

    fun download(game: Game, f: GameFile) {
        // A file id in progress marks a download in flight. Another tap on the same file is
        // ignored.
        if (progress.containsKey(f.id)) return          // 이미 받는 중
        progress[f.id] = 0f
        viewModelScope.launch {
            runDownload(f, game)
        }
    }

    // 설치 권한이 없으면 설치를 미뤄두고 권한 안내를 띄우고, 있으면 바로 설치한다.
    // slug 가 있으면 설치 진행 표시(InstallEvents.active)에 올리고, 설치 시작 실패 시 내린다.
    private fun requestInstall(file: File, slug: String? = null) {
        if (!app.packageManager.canRequestPackageInstalls()) {
            pendingInstall = file to slug
            needPermission = true
            // 권한 안내 대기 중에도 진행 표시 유지
            if (slug != null && slug !in InstallEvents.active) InstallEvents.active.add(slug)
            return
        }
        if (slug != null && slug !in InstallEvents.active) InstallEvents.active.add(slug)
        try { Installer.install(app, file, slug) }
        catch (e: Exception) {
            setToast("설치를 시작하지 못했어요")
            // The slug is removed only on failure. On success it stays in the active list.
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
        needPermission = false
        // Dropping a pending install also drops its slug from the active list.
        pendingInstall?.second?.let { InstallEvents.active.remove(it) }
        pendingInstall = null
    }

    // 안내창만 내린다. 대기 중인 설치는 권한을 받고 돌아오면 onResume 에서 이어간다.
    fun permissionDialogAccepted() { needPermission = false }

    // 앱으로 돌아올 때 → 설치 상태 갱신 + NAS 데이터 다시 읽기, 대기 중이던 작업이 있으면 재개
    fun onResume() {
        // Bumping the tick makes action() recompute against the current installed versions.
        installTick++
        romTick++
        resumeNasData()
        // 목록 화면에서 마지막 확인 후 30분이 지났으면 런처 업데이트 자동 확인
        if (screen == Screen.List && launcherUpdate == null &&
            System.currentTimeMillis() - lastLauncherCheck > 30 * 60_000L) checkLauncher()
        // 모든 파일 접근 허용으로 돌아온 경우 → 막혔던 NAS 데이터 다운로드 자동 재개
        pendingNas?.let { (slug, dataOnly) ->
            if (!storageDialog) {
                // This is cleared before nasInstall so a new wait stored by that call survives.
                if (hasStorageAccess()) { pendingNas = null; nasInstall(slug, dataOnly) }
                else if (Build.VERSION.SDK_INT >= 30) {
                    // 허용 안 하고 돌아오면 대기를 거두고 안내만 한다
                    pendingNas = null
                    setToast("'모든 파일 접근'을 허용해야 게임 데이터를 받을 수 있어요")
                }
                // SDK<30 에서는 대기를 그대로 둔다
            }
        }
        // 롬 내려받기도 모든 파일 접근 대기 중이었다면 자동 재개(게임 데이터와 동일 패턴)
        pendingRom?.let { (p, g) ->
            if (!storageDialog) {
                if (hasStorageAccess()) { pendingRom = null; romDownload(p, g) }
                else if (Build.VERSION.SDK_INT >= 30) {
                    pendingRom = null
                    setToast("'모든 파일 접근'을 허용해야 에뮬롬을 받을 수 있어요")
                }
            }
        }
        // 에뮬레이터 BIOS 도 모든 파일 접근 대기 중이었다면 자동 재개(롬/게임 데이터와 동일)
        pendingKitBios?.let { (sys, f) ->
            if (!storageDialog) {
                if (hasStorageAccess()) { pendingKitBios = null; biosDownload(sys, f) }
                else if (Build.VERSION.SDK_INT >= 30) {
                    pendingKitBios = null
                    setToast("'모든 파일 접근'을 허용해야 BIOS 를 받을 수 있어요")
                }
            }
        }
        // 설치 권한을 받고 돌아왔다면 대기 중이던 설치를 이어간다
        pendingInstall?.let { (file, slug) ->
            if (!needPermission && app.packageManager.canRequestPackageInstalls()) {
                // This is cleared before the call because requestInstall stores a new pending
                // install if permission is missing again. Clearing it afterwards would wipe that.
                pendingInstall = null
                requestInstall(file, slug)
            }
        }
    }

    private fun checkLauncher(modal: Boolean = false) {
        // The time is stamped before the fetch, so a failed check also waits 30 minutes before
        // onResume tries again.
        lastLauncherCheck = System.currentTimeMillis()
        viewModelScope.launch {
            try {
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
        // The first dismissal of a modal notice only makes it non-modal. A second dismissal clears
        // the notice.
        if (launcherUpdateModal) launcherUpdateModal = false else launcherUpdate = null
    }

    fun downloadLauncher() {
        val info = launcherUpdate ?: return
        // The notice is cleared first so it does not show again while the file downloads.
        launcherUpdate = null
        launcherUpdateModal = false
        // The key includes the version code, so the same launcher version is never downloaded
        // twice at once.
        val key = "launcher_${info.versionCode}"
        if (key in progress) return
        progress[key] = 0f
        setToast("새 런처를 받고 있어요")
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadLauncherFile(info, key) }
                requestInstall(file, "launcher")
            } catch (e: IOException) {
                setToast("받다가 멈췄어요. 앱을 다시 열면 이어서 받아요")
            } catch (e: Exception) {
                onApiError(e)
            }
            progress.remove(key)                  // 성공·실패 모두 받는 중 표시 해제
        }
    }

    // NAS 설정을 적용하고 WebDAV 클라이언트를 새로 만든다
    private fun applyNas(n: NasConfig?) {
        // This skips only when the config is unchanged and a client exists. The same config with a
        // null client tries to build the client again.
        if (n == nas && (n == null || dav != null)) return
        nas = n
        dav = n?.let { try { Dav(it, api.client) } catch (_: Exception) { null } }
        // A config is never kept without a working client.
        if (dav == null) nas = null          // 클라이언트 생성 실패 → 설정 해제
        // NAS 전환 시 설치 상태·썸네일 캐시 초기화
        nasStates.clear()
        synchronized(coverCache) { coverCache.clear() }
    }

}
