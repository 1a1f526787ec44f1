package net.lorledor.portinglauncher

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.compose.runtime.mutableStateMapOf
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
import java.util.zip.ZipInputStream
import javax.net.ssl.SSLException
import kotlinx.coroutines.launch

class MainViewModel(private val app: Application, private val prefs: Prefs) : AndroidViewModel(app) {

    private var dav: Dav? = null

    /** 저장공간 권한을 기다리는 동안 미뤄 둔 작업들. */
    private var pendingKitBios: Pair<KitSystem, KitBiosFile>? = null
    private var pendingNas: Pair<String, Boolean>? = null
    private var pendingRom: Pair<RomPlatform, RomGame>? = null

    /** 파일 다운로드 진행률: 파일 id → 0~1. */
    private val progress = mutableStateMapOf<String, Float>()

    /** slug → NAS 준비 상태. */
    private val nasStates = mutableStateMapOf<String, NasState>()

    /** NAS 설치/데이터 이식 진행: slug → 진행 상태. */
    val nasProgress = mutableStateMapOf<String, NasProgress>()

    private val autoDataTried = HashSet<String>()

    // ──────────────── 게임 행 ────────────────

    /** 진행 중인 작업의 라벨 — 없으면 null. */
    fun busyLabel(g: Game): String? {
        val p = nasProgress[g.slug]
        if (p != null) return (if (p.data) "" else "") + (p.fraction * 100).toInt() + "%"
        val f = g.files.firstNotNullOfOrNull { progress[it.id] }
        if (f != null) return "" + (f * 100).toInt() + "%"
        if (nasStates[g.slug] is NasState.Found && nasAction(g.slug) == NasAction.Installing) return ""
        return null
    }

    /** 온라인이면 상세로, 오프라인이면 깔린 앱 중 실행 가능한 첫 패키지를 띄운다. */
    fun tapGame(g: Game) {
        if (!offline) {
            open(g.slug)
            return
        }
        val names = g.files.filter { it.isApk() }.mapNotNull { prefs.record(g.slug, it.slot)?.packageName } +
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
        val names = listOfNotNull(
            prefs.nasRecord(slug)?.packageName,
            games.firstOrNull { it.slug == slug }?.packageName,
        )
        return names.any { it.isNotBlank() && Installer.installedVersion(app, it) != null }
    }

    fun runNas(slug: String) {
        val record = prefs.nasRecord(slug) ?: return
        val intent = app.packageManager.getLaunchIntentForPackage(record.packageName)
        if (intent == null) {
            toast = "이 앱은 실행할 수 없어요"
            return
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun nasMessage(e: Throwable): String {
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
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(app, "android.permission.WRITE_EXTERNAL_STORAGE") == 0

    fun storageDialogAccepted() {
        storageDialog = false
    }

    fun storageDialogDismissed() {
        storageDialog = false
        pendingNas = null
        pendingRom = null
        pendingKitBios = null
    }

    fun openStorageSettings() {
        val uri = Uri.parse("package:" + app.packageName)
        try {
            app.startActivity(
                Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            try {
                app.startActivity(
                    Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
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
        val d = dav ?: return
        if (nasProgress.containsKey(slug)) return
        if (!dataOnly && InstallEvents.active.contains(slug)) return
        if (!dataOnly) autoDataTried.remove(slug)
        nasProgress[slug] = NasProgress("NAS 폴더를 확인하는 중…", 0, 0, 0L, 0L)
        viewModelScope.launch {
            try {
                performNas(d, slug, dataOnly)
            } catch (e: Exception) {
                toast = nasMessage(e)
            }
            nasProgress.remove(slug)
            installTick += 1
        }
    }

    /** NAS 파일이 기기에 놓일 위치. 허용 범위(Android/data 제외) 밖이면 null. */
    private fun nasDest(f: NasFile, pkg: String): File? {
        val root = Environment.getExternalStorageDirectory()
        val base = when (f.group) {
            NasGroup.Obb -> if (Regex("").matches(pkg)) File(root, "Android/obb/$pkg") else return null
            NasGroup.Data -> root
            NasGroup.Apk -> return null
        }
        if (!f.rel.split(*charArrayOf()).all { safeSegment(it) }) return null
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
    private fun unzipInto(zip: File, f: NasFile, dir: File, pkg: String) {
        val prefix = f.rel.substringBeforeLast('/', "")
        ZipInputStream(FileInputStream(zip).buffered()).use { zin ->
            var count = 0
            while (true) {
                val entry = zin.nextEntry ?: break
                if (entry.isDirectory) continue
                val name = entry.name.replace('\\', '/').trimStart(*charArrayOf())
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
                val part = File(dest.parentFile, dest.name + ".part")
                FileOutputStream(part).use { zin.copyTo(it) }
                moveInto(part, dest)
                count++
            }
            if (count == 0) {
                throw IOException(f.name + " 안에 넣을 파일이 없어요" + (if (f.group == NasGroup.Obb) "" else ""))
            }
        }
    }

    private fun moveInto(part: File, dest: File) {
        if (dest.exists()) dest.delete()
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
    }
}
