package net.lorledor.portinglauncher

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

// This file shows one part of MainViewModel. It covers the NAS scanning loop,
// the lookups for a game's or a tab's install and update state, and the
// uninstall helpers. The members below are declared in other parts and are
// used here:
//   val games: List<Game>
//   fun setToast(s: String)
//   var installTick: Int
//   val kit: KitData?
//   fun kitStatus(kitApp: KitApp): KitStatus
//   fun action(game: Game, f: GameFile): FileAction
//   fun busyLabel(g: Game): String?
//   fun nasInstalled(slug: String): Boolean
//   fun nasMessage(e: Throwable): String
//   fun nasInstall(slug: String, dataOnly: Boolean)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    enum class KitStatus { Get, Update, Run, Busy }

    private var dav: Dav? = null

    private var pendingNas: Pair<String, Boolean>? = null

    private val app: Application = application
    private val prefs = Prefs(application)

    private val autoDataTried = HashSet<String>()

    val nasStates: SnapshotStateMap<String, NasState> = mutableStateMapOf()
    private val nasProgress: SnapshotStateMap<String, NasProgress> = mutableStateMapOf()

    private lateinit var scanGate: Semaphore

    private fun scanAllNas(force: Boolean) {
        val d = dav ?: return
        for (g in games) {
            // A game with an install in progress skips the server scan and keeps its current
            // state. A non-null result is shown at once and needs no background scan.
            val local = if (nasProgress.containsKey(g.slug)) null else d.scanFromServer(g)
            if (local != null) {
                nasStates[g.slug] = NasState.Found(local)
                val rec = prefs.nasRecord(g.slug)
                // Stores the update key when the installed package is below what the scanned
                // result offers.
                if (rec != null && rec.packageName.isNotBlank() &&
                    UpdateCheck.needsUpdate(rec, local, Installer.installedVersion(app, rec.packageName))
                ) prefs.putNotified(g.slug, UpdateCheck.updateKey(local))
                continue
            }
            val st = nasStates[g.slug]
            // Without force, only games never scanned or whose last scan failed are scanned again.
            // A game in progress is never rescanned, even with force.
            if (!force && (st is NasState.Found || st is NasState.None || st is NasState.Loading) ||
                nasProgress.containsKey(g.slug)
            ) continue
            // An earlier Found result stays visible while the rescan runs, so the row does not
            // flicker back to loading.
            if (st !is NasState.Found) nasStates[g.slug] = NasState.Loading
            viewModelScope.launch {
                // scanGate limits how many scans run at once and must be set before this runs. The
                // release in finally frees the permit even when the scan throws.
                scanGate.acquire()
                try {
                    val scan = withContext(Dispatchers.IO) { d.scan(g) }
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
                    scanGate.release()
                }
            }
        }
    }

    // Version to show: the listed one, else the version name of the installed NAS package.
    fun displayVersion(g: Game): String {
        installTick; InstallEvents.tick   // Re-read right after install/uninstall
        if (g.version.isNotBlank()) return g.version
        val pkg = prefs.nasRecord(g.slug)?.packageName.orEmpty()
        return if (pkg.isNotBlank()) Installer.installedVersionName(app, pkg).orEmpty() else ""
    }
    fun scanNas(slug: String) {
        val d = dav ?: return
        if (nasProgress.containsKey(slug)) return
        if (nasStates[slug] !is NasState.Found) nasStates[slug] = NasState.Loading
        viewModelScope.launch {
            try {
                val g = games.firstOrNull { it.slug == slug }
                val scan = if (g == null) null else withContext(Dispatchers.IO) { d.scan(g) }
                // A slug not among the games ends as None. Unlike the full scan, this one does not
                // wait on scanGate.
                if (d == dav) nasStates[slug] = if (scan != null && !scan.isEmpty) NasState.Found(scan) else NasState.None
            } catch (e: Exception) {
                if (d == dav && nasStates[slug] !is NasState.Found) nasStates[slug] = NasState.Failed(nasMessage(e))
            }
        }
    }
    fun hasNasRecord(slug: String): Boolean { installTick; InstallEvents.tick; return prefs.nasRecord(slug) != null }

    // Action for a game's NAS row, from the last scan and the saved NAS record.
    fun nasAction(slug: String): NasAction {
        installTick; InstallEvents.tick
        val scan = (nasStates[slug] as? NasState.Found)?.scan ?: return NasAction.Install
        if (InstallEvents.active.contains(slug)) return NasAction.Installing                      // Auto APK install in progress
        // Computing the action can save a record: an installed package without a record is adopted
        // from this scan.
        val r = prefs.nasRecord(slug) ?: adoptInstalled(slug, scan) ?: return NasAction.Install  // not installed → Install
        val apk = scan.apk
        if (apk != null) {
            val installed = if (r.packageName.isNotBlank()) Installer.installedVersion(app, r.packageName) else null
            // When data was never recorded and the apk is missing or older than recorded, the apk
            // must be reinstalled first. This is checked before the plain version checks below so
            // a missing apk gives Install, not Data.
            val apkRegressed = r.dataFingerprint.isBlank() && r.packageName.isNotBlank() &&
                (installed == null || installed < r.versionCode)   // data missing and apk below the recorded version
            if (apkRegressed) return if (installed == null) NasAction.Install else NasAction.Update
            if (installed == null) return NasAction.Install                              // externally uninstalled
            if (r.versionCode > 0 && installed < r.versionCode) return NasAction.Update   // update available

            // Compare the recorded apk (rel+mtime+size) with the scanned one: catches new APKs published without version bump.
            if (r.apkHref != apk.rel || r.apkMtime != apk.mtime || r.apkSize != apk.size)
                return NasAction.Update
            // Apk is current but the data was never installed
            if (r.dataFingerprint.isBlank()) return NasAction.Data
        }
        // With no apk in the scan, only the data fingerprint decides. An empty data list always
        // gives Run.
        return if (scan.dataFiles.isNotEmpty() && r.dataFingerprint != scan.fingerprint) NasAction.Update else NasAction.Run
    }

    // Start a data-only install once for games whose apk is installed at the recorded
    // version but whose data is missing.
    fun resumeNasData() {
        if (dav == null) return
        for (g in games) {
            val slug = g.slug
            if (nasProgress.containsKey(slug) || slug in autoDataTried) continue
            // A slug already waiting in pendingNas is left to that queued install.
            if (pendingNas?.first == slug) continue   // already queued
            val rec = prefs.nasRecord(slug) ?: continue
            if (rec.dataFingerprint.isNotBlank() || rec.packageName.isBlank()) continue
            val inst = Installer.installedVersion(app, rec.packageName) ?: continue
            // The slug is marked before installing, so each game is tried at most once for the
            // life of this view model, even if the install fails. An apk older than recorded is
            // not tried, so the game stays eligible later.
            if (inst >= rec.versionCode) { autoDataTried += slug; nasInstall(slug, dataOnly = true) }
        }
    }

    private fun uninstall(pkg: String) {
        if (pkg.isNotBlank() && Installer.installedVersion(app, pkg) != null) {
            // FLAG_ACTIVITY_NEW_TASK is needed because this starts from the application context.
            app.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))   // Uninstall: user confirmation required
        } else {
            setToast("이미 지워졌어요")
            // Bumping installTick makes the state lookups re-read, so the row drops the removed
            // package.
            installTick++
        }
    }
    fun uninstallFile(game: Game, f: GameFile) { prefs.record(game.slug, f.slot)?.let { uninstall(it.packageName) } }
    fun uninstallNas(slug: String) { prefs.nasRecord(slug)?.let { uninstall(it.packageName) } }

    // When the game's package is installed but no NAS record exists, save one from the
    // installed version and the current scan. Returns null when the package isn't installed.
    private fun adoptInstalled(slug: String, scan: NasScan): NasRecord? {
        val pkg = games.firstOrNull { it.slug == slug }?.packageName.orEmpty()
        if (pkg.isBlank()) return null
        val inst = Installer.installedVersion(app, pkg) ?: return null
        // The version code is the installed one, not the scanned one. The data counts as matching
        // this scan. Without an apk in the scan, the apk fields are empty and zero.
        val rec = NasRecord(pkg, inst, scan.apk?.rel.orEmpty(), scan.apk?.mtime ?: 0L, scan.apk?.size ?: 0L, scan.fingerprint)
        prefs.putNasRecord(slug, rec)
        return rec
    }

    // Whether any package known for the game is installed
    fun gameInstalled(g: Game): Boolean {
        installTick; InstallEvents.tick
        val pkgs = g.files.filter { it.isApk() }.mapNotNull { prefs.record(g.slug, it.slot)?.packageName } +
            listOfNotNull(prefs.nasRecord(g.slug)?.packageName, g.packageName)
        // Blank names are skipped. The same package listed twice is simply checked twice.
        return pkgs.any { it.isNotBlank() && Installer.installedVersion(app, it) != null }
    }

    // Status from the game's local files and its NAS record
    fun gameStatus(g: Game): GameStatus {
        installTick; InstallEvents.tick
        if (busyLabel(g) != null) return GameStatus.Busy
        if (!gameInstalled(g)) return GameStatus.Get
        // Only a Found scan for a game installed from the NAS counts as a NAS update.
        val nasUpdate = nasStates[g.slug] is NasState.Found &&
            nasInstalled(g.slug) && nasAction(g.slug) == NasAction.Update
        val localUpdate = g.files.any { it.isApk() && action(g, it) == FileAction.Update }
        return if (nasUpdate || localUpdate) GameStatus.Update else GameStatus.Run
    }

    // Number of pending updates shown on a tab
    fun tabUpdateCount(t: MainTab): Int = when (t) {
        MainTab.Games -> games.count { !it.isApp() && gameStatus(it) == GameStatus.Update }
        MainTab.Apps -> games.count { it.isApp() && gameStatus(it) == GameStatus.Update }
        MainTab.Kit -> kit?.apps?.count { kitStatus(it) == KitStatus.Update } ?: 0
        else -> 0
    }

    // Pending updates across all games and kit apps
    fun pendingUpdateCount(): Int =
        games.count { gameStatus(it) == GameStatus.Update } +
            (kit?.apps?.count { kitStatus(it) == KitStatus.Update } ?: 0)
}
