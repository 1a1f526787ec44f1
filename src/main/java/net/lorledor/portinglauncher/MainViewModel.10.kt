package net.lorledor.portinglauncher

import android.app.Application
import android.os.Environment
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val prefs = Prefs(application)
    internal var dav: Dav? = null

    private var pendingRom: Pair<RomPlatform, RomGame>? = null

    // NAS 전송 진행 상태 (키별)
    private val nasProgress = mutableStateMapOf<String, NasProgress>()

    /** 진행 상태를 200ms 에 한 번만 갱신 (force 면 바로 갱신) */
    internal fun performNas(
        last: Ref.LongRef,
        key: String,
        phase: Ref.ObjectRef<String>,
        done: Ref.IntRef,
        total: Ref.IntRef,
        bytes: Ref.LongRef,
        totalBytes: Ref.LongRef,
        flag: Ref.BooleanRef,
        force: Boolean = false,
    ) {
        val now = SystemClock.elapsedRealtime()
        // Updates are throttled to one per 200 ms, and force bypasses the throttle so a final
        // state is never dropped; last is shared across calls, so one LongRef paces one transfer.
        if (force || now - last.element > 200L) {
            last.element = now
            nasProgress[key] = NasProgress(phase.element, done.element, total.element, bytes.element, totalBytes.element, flag.element)
        }
    }

    var roms by mutableStateOf<List<RomPlatform>>(emptyList())
        private set
    var romError by mutableStateOf<String?>(null)
        private set
    var romsLoading by mutableStateOf(false)
        private set
    val romProgress = mutableStateMapOf<String, NasProgress>()

    // 값이 바뀌면 롬 상태를 읽는 화면이 다시 그려짐
    internal var romTick by mutableIntStateOf(0)

    var romFolder by mutableStateOf<String?>(null)
        private set

    private var romsLoaded = false
    private var romsLoadedAt = 0L

    fun selectRomFolder(f: String?) {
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
        // force skips only the already-loaded check; a load in flight still blocks a new one.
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
                // A 401 goes to onApiError and leaves romError as it was; any other failure leaves
                // romsLoaded false so the next call retries.
                if (e is ApiException && e.status == 401) onApiError(e) else romError = message(e)
            }
            romsLoading = false
        }
    }

    /**
     * For example, path ["snes", "a.zip"] gives "snes/a.zip".
     */
    fun romKey(g: RomGame): String = g.path.joinToString("/")

    var frontendKey by mutableStateOf(prefs.frontend)
        private set

    val romStyleEsde: Boolean get() = frontendKey == "esde"

    fun changeFrontend(key: String) {
        prefs.frontend = key
        frontendKey = key
        romTick++
    }

    /**
     * Any unknown key falls back to EsDe.
     */
    val defaultExportFrontend: Frontend
        get() = when (frontendKey) {
            "pegasus" -> Frontend.Pegasus
            "retroarch" -> Frontend.RetroArch
            else -> Frontend.EsDe
        }

    internal fun romDest(p: RomPlatform, g: RomGame, esde: Boolean = romStyleEsde): File? {
        // A null result means the path is refused; callers must not write anywhere.
        if (!safeSegment(p.folder) || g.path.isEmpty()) return null
        if (g.path.any { !safeSegment(it) }) return null
        val folder = RomNames.folderName(p.folder, esde)
        return try {
            val base = File(Environment.getExternalStorageDirectory(), "ROMs/$folder")
            val out = File(base, g.path.last())
            // Canonical paths resolve ".." and symlinks before the prefix test. The separator is
            // appended so a sibling such as "ROMs/snes2" does not pass as inside "ROMs/snes".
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
        // The current style is tried first, so a ROM saved under the other frontend's folder name
        // still counts as downloaded.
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
        val key = romKey(g)
        if (key in romProgress) return
        // 권한이 없으면 묻고 지우지 않음
        if (!hasStorageAccess()) { setStorageDialog(true); return }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { deleteRomFiles(this@MainViewModel, p, g) }
            prefs.removeRomFolder(key)   // 실체가 없어도 받은 기록은 정리
            romTick++
            setToast(if (ok) "지웠어요: ${g.title}" else "일부를 지우지 못했어요")
        }
    }

    fun romDownload(p: RomPlatform, g: RomGame) {
        val key = romKey(g)
        if (key in romProgress) return
        val lh = dav ?: run {
            setToast("NAS 정보를 아직 못 받았어요. 잠시 뒤에 다시 눌러 주세요"); return
        }
        if (romDest(p, g) == null) {
            setToast("안전하지 않은 경로라 받지 않았어요"); return
        }
        // 권한이 없으면 받을 롬을 기억해 두고 권한부터 물음
        if (!hasStorageAccess()) { pendingRom = p to g; setStorageDialog(true); return }
        // The entry is added before launching so a second tap on the same key is rejected at once.
        romProgress[key] = NasProgress("확인하는 중…", 0, 0, 0, 0)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadRomFiles(this@MainViewModel, lh, p, g, key) }
                // 어느 폴더에 받았는지 토스트에 표시
                val landed = romDest(p, g)?.parentFile?.name ?: p.folder
                setToast("받았어요: ROMs/$landed/${g.path.last()}")
            } catch (e: Exception) { setToast(nasMessage(e)) }
            // The entry is cleared after both success and failure, which allows a retry.
            romProgress.remove(key); romTick++
        }
    }

}
