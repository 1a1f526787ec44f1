package net.lorledor.portinglauncher

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application = application
    private val prefs = Prefs(application)

    private val nasStates: SnapshotStateMap<String, NasState> = mutableStateMapOf()
    private var pendingNas: Pair<String, Boolean>? = null

    private var dav: Dav? = null

    private suspend fun performNas(d: Dav, slug: String, dataOnly: Boolean) {
        val nf = withContext(Dispatchers.IO) { scanFor(d, slug) }
        // A failed scan (null) is handled the same as an empty listing.
        if (nf == null || nf.isEmpty()) {
            nasStates[slug] = NasState.None
            toast = "NAS에 이 게임의 파일이 없어요"
            return
        }
        nasStates[slug] = NasState.Found(nf)

        val apk = nf.apk
        val data = nf.dataFiles
        val rec = prefs.nasRecord(slug)
        var pkg = rec?.packageName.orEmpty()
        var verCode = rec?.versionCode ?: 0L
        // 같은 APK가 이미 기록된 버전 이상으로 설치돼 있으면 APK는 다시 받지 않는다.
        val apkSkip = rec != null && apk != null &&
            pkg.isNotBlank() &&
            rec.apkHref == apk.rel && rec.apkMtime == apk.mtime &&
            rec.apkSize == apk.size &&
            (Installer.installedVersion(app, pkg) ?: -1L) >= rec.versionCode
        val wantsApk = apk != null && !dataOnly && !apkSkip
        // 패키지를 모르는데 OBB가 있으면, APK를 받아 패키지 이름만 읽는다(설치는 하지 않음).
        val wantsObbViaApk = apk != null && pkg.isBlank() && nf.obb.isNotEmpty()
        val fetchApk = apk != null && (wantsApk || wantsObbViaApk)
        // 설치하는 경우엔 데이터를 설치가 끝난 뒤에 받으므로, 그 외에만 지금 저장소 접근을 물어본다.
        if (!wantsApk && data.isNotEmpty() && !hasStorageAccess()) {
            pendingNas = slug to dataOnly
            setStorageDialog(true)
            return
        }
        if (pkg.isBlank() && nf.obb.isNotEmpty() && apk == null) {
            toast = "APK가 없어서 OBB 를 둘 곳을 알 수 없어요"
            return
        }

        var done = 0L
        var total = 0L
        var idx = 0
        var count = 0
        var curName = ""
        var lastPub = 0L
        var dataPhase = false

        // 진행 상황을 화면에 알린다. force가 아니면 너무 잦은 갱신은 건너뛴다.
        fun pub(force: Boolean) {
            val now = SystemClock.uptimeMillis()
            // Throttle non-forced updates to at most one every 250 ms.
            if (!force && now - lastPub < 250L) return
            lastPub = now
            nasProgress[slug] = NasProgress(curName, idx, count, done, total, dataPhase)
        }

        var apkFile: File? = null
        if (fetchApk && apk != null) {
            val have = prefs.nasFiles(slug)
            val pending = data.filter { f ->
                val dest = nasDest(f, pkg)
                dest == null || have[f.key] != f.sig ||
                    (!f.isZip && (!dest.isFile || dest.length() != f.size))
            }
            total = apk.size + pending.sumOf { it.size }
            count = pending.size + 1
            idx = 1
            curName = apk.name
            pub(true)
            val dir = downloadDir()
            // Replace characters that are not allowed in file names on common file systems.
            val safeName = apk.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            // Slug and mtime in the name keep different games and APK builds from overwriting each
            // other.
            val file = File(dir, "nas_${slug}_${apk.mtime}_$safeName")
            apkFile = file
            val info: Pair<String, Long>? = withContext(Dispatchers.IO) {
                dir.mkdirs()
                d.download(apk.rel, file) { n ->
                    done = n
                    pub(false)
                }
                Installer.readApkInfo(app, file)
            }
            // An unreadable APK gives no package, so the download is discarded and nothing is
            // recorded.
            if (info == null) {
                file.delete()
                toast = "APK 파일을 읽지 못했어요"
                return
            }
            pkg = info.first
            verCode = info.second
            // The APK step is treated as complete whatever the callback last reported.
            done = apk.size
        }

        if (wantsApk && apkFile != null && apk != null) {
            // 데이터가 남아 있으면 fingerprint를 비워 두어, 설치 뒤 이어받기가 데이터를 마저 받게 한다.
            prefs.putNasRecord(
                slug,
                NasRecord(pkg, verCode, apk.rel, apk.mtime, apk.size, if (data.isNotEmpty()) "" else nf.fingerprint)
            )
            installTick++
            toast = if (data.isNotEmpty())
                "설치를 시작해요. 설치가 끝나면 게임 데이터를 이어서 받아요"
            else
                "설치를 시작해요"
            requestInstall(apkFile, slug)
            return
        }

        // 설치 직후 이어받는 중인지(데이터 fingerprint가 아직 비어 있음).
        val resume = rec != null && rec.dataFingerprint.isBlank()
        dataPhase = true
        val have = prefs.nasFiles(slug)
        val todo = ArrayList<Pair<NasFile, File>>()
        var unsafe = 0
        for (f in data) {
            val dest = nasDest(f, pkg)
            if (dest == null) {
                unsafe++
                continue
            }
            // && binds tighter than ||, so a data-only request that is not a resume re-downloads
            // every file, ignoring recorded signatures and sizes.
            if (dataOnly && !resume || have[f.key] != f.sig ||
                (!f.isZip && (!dest.isFile || dest.length() != f.size))
            ) {
                todo.add(f to dest)
            }
        }
        // The APK counts as an already finished step when it was fetched just now or installed
        // before this resume. Example: APK 100 MB and two 50 MB files give total 200 MB, count 3,
        // idx 1, done 100 MB.
        val apkCounted = apk != null && (apkFile != null || resume)
        val apkBytes = if (apkCounted && apk != null) apk.size else 0L
        total = todo.sumOf { it.first.size } + apkBytes
        count = todo.size + if (apkCounted) 1 else 0
        idx = if (apkCounted) 1 else 0
        done = apkBytes

        // 받은 파일 목록은 20개마다, 그리고 중단되더라도 마지막에 한 번 저장한다.
        var unsaved = 0
        try {
            for ((f, dest) in todo) {
                idx++
                curName = f.name
                val base = done
                pub(true)
                withContext(Dispatchers.IO) {
                    d.download(f.rel, dest) { n ->
                        done += n
                        pub(false)
                    }
                }
                // Snap progress to the file's listed size so the callback's totals cannot drift
                // across files.
                done = base + f.size
                // Only fully downloaded files are recorded, so an interrupted file is fetched
                // again next time.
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
            val keys = data.mapTo(HashSet()) { it.key }
            val stale = have.keys.filter { it !in keys }
            if (stale.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    stale.forEach { deleteNasKey(it, pkg) }
                }
                // Keys are dropped only after the local deletes finish.
                for (key in stale) have.remove(key)
                prefs.putNasFiles(slug, have)
            }
        }

        // Keep any earlier APK fields and store the new fingerprint, which ends resume mode.
        val newRec = rec?.copy(packageName = pkg, dataFingerprint = nf.fingerprint)
            ?: NasRecord(pkg, verCode, "", 0L, 0L, nf.fingerprint)
        prefs.putNasRecord(slug, newRec)
        installTick++
        toast = "게임 데이터를 모두 받았어요" +
            if (unsafe > 0) " (안전하지 않은 경로 ${unsafe}개는 건너뛰었어요)" else ""
    }

}
