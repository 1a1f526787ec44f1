package net.lorledor.portinglauncher

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import androidx.compose.runtime.getValue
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

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val prefs = Prefs(application)
    internal val api = Api(application)

    private val romProgress = mutableStateMapOf<String, NasProgress>()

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
     * Downloads one game into its local destination. A folder game is fetched file by file. Files
     * already present at the expected size are skipped, so a rerun resumes where it stopped.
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
            // The check below appends the separator, so a sibling such as "dest2" does not pass as
            // being inside "dest".
            val root = dest.canonicalPath
            for (f in files) {
                index++
                name = f.rel.last()
                val out = File(dest, f.rel.joinToString("/"))
                // Skip entries that would resolve outside the destination folder.
                if (!out.canonicalPath.startsWith(root + File.separator)) continue
                // Forced so the file name and index show at once, even while byte updates are
                // throttled.
                pub(true)
                // A zero expected size never counts as complete, so such files are always fetched
                // again.
                if (out.isFile && f.size > 0L && out.length() == f.size) {
                    done += f.size
                    continue
                }
                val parent = out.parentFile!!
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("폴더를 만들지 못했어요: " + parent.name)
                }
                val base = done
                // Bytes land in a .part sibling first, so the size check above never mistakes a
                // half-written file under the final name for a finished one.
                val part = File(parent, out.name + ".part")
                d.download(f.url, part, f.size) { n ->
                    done += n
                    pub()
                }
                moveInto(part, out)
                // Resets the counter from the size captured before the download, so a callback
                // that reported more or fewer bytes cannot skew later progress.
                done = base + f.size
            }
            // Recorded only after every file got through. An exception leaves the stored value
            // untouched.
            prefs.putRomFolder(key, g.mtime)
        } else {
            // A complete file returns without publishing any progress.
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

    /**
     * Groups located games by parent directory in first-seen order. A platform spread over several
     * directories yields one entry per directory. Games that are not found locally are dropped
     * without a note.
     */
    internal fun collectExport(f: Frontend, scope: List<RomPlatform>, notes: MutableList<String>): List<ExportPlatform> {
        val out = ArrayList<ExportPlatform>()
        var skippedFolders = 0
        var skippedOutside = 0
        for (platform in scope) {
            val esde = RomNames.esde(platform.folder)
            val byDir = LinkedHashMap<File, MutableList<ExportItem>>()
            for (game in platform.games) {
                val file = romLocate(platform, game) ?: continue
                val dir = file.parentFile ?: continue
                if (f != Frontend.EsDe && game.kind == "folder") {
                    skippedFolders++
                    continue
                }
                // ES-DE entries must sit in a directory whose name matches the ES-DE name,
                // ignoring case.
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
            n += platform.games.count { romLocate(platform, it) != null }
        }
        return n
    }

    /**
     * Counts games still sitting under the other naming style. toEsde=true looks under
     * platform.folder. Platforms with no ES-DE name, an identical name or an unsafe folder segment
     * are ignored.
     */
    fun romMisplaced(scope: List<RomPlatform>, toEsde: Boolean = romStyleEsde): List<Misplaced> {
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
            if (n > 0) out.add(Misplaced(from, if (toEsde) esde else platform.folder, n))
        }
        return out
    }

    fun esdeMisplaced(scope: List<RomPlatform>): Int = romMisplaced(scope, true).sumOf { it.count }

    /**
     * Returns (moved, kept). kept covers games whose target already exists or whose rename failed.
     * An existing target is never overwritten.
     */
    internal fun migrateRoms(scope: List<RomPlatform>, toEsde: Boolean): Pair<Int, Int> {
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
        // Snapshot taken on the main thread, so the background work is unaffected by later
        // changes.
        val toEsde = romStyleEsde
        val scope = roms
        tidyRunning = true
        tidyResult = null
        viewModelScope.launch {
            val (moved, kept) = withContext(Dispatchers.IO) { migrateRoms(scope, toEsde) }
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
        val scope = if (allPlatforms) roms else listOf(current)
        exportRunning = true
        exportStatus = "준비하는 중…"
        exportFraction = 0f
        val api = api
        viewModelScope.launch {
            val notes = mutableListOf<String>()
            exportReport = withContext(Dispatchers.IO) {
                // Runs before collecting, so located paths already reflect the new folders. Its
                // counts are not reported.
                if (migrate) migrateRoms(scope, f == Frontend.EsDe)
                writeGamelists(f, collectExport(f, scope, notes), covers, api, notes)
            }
            exportRunning = false
        }
    }

    class CompressOffer(val uri: Uri, val size: Long)

    enum class KitStatus { Get, Update, Run, Busy }

    class Misplaced(val from: String, val to: String, val count: Int)
}
