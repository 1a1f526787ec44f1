package net.lorledor.portinglauncher

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)

    /** 받는 중인 항목의 진행률(키: "bios:<id>" 등). */
    val kitProgress: SnapshotStateMap<String, Float> = mutableStateMapOf()

    fun changeBiosDir(system: String, rel: String): Boolean {
        val clean = rel.trim().trim('/', '\\').replace('\\', '/')
        if (clean.isEmpty()) {
            prefs.putBiosDir(system, null); kitTick++; return true   // 비우면 기본값으로 되돌림
        }
        // 폴더명 문자 검사(NAS와 같은 규칙). '..' 등으로 저장소 밖을 못 가리키게 막는다.
        if (clean.split('/').any { !safeSegment(it) }) {
            setToast("폴더 이름에 쓸 수 없는 글자가 있어요"); return false
        }
        prefs.putBiosDir(system, clean); kitTick++; return true
    }

    /* ── 바이오스 파일 ───────────────────────────────────────────
       받은/삭제한 뒤 kitTick을 올려 있음 판정을 다시 계산한다.
       저장소 권한이 없을 때 받으려던 바이오스를 기억해 둔다. */
    private var pendingKitBios: Pair<KitSystem, KitBiosFile>? = null

    /** 바이오스 파일이 놓일 자리. 파일 이름이 안전하지 않거나 폴더 밖을 가리키면 null. */
    private fun biosDest(sys: KitSystem, f: KitBiosFile): File? {
        if (!safeSegment(f.fileName)) return null
        val dir = File(Environment.getExternalStorageDirectory(), biosDirRel(sys.system))
        return try {
            val dst = File(dir, f.fileName)
            if (dst.canonicalPath.startsWith(dir.canonicalPath + File.separator)) dst else null
        } catch (e: IOException) { null }
    }

    /** 바이오스 한 개가 받아져 있는지(안전한 경로이며 크기가 목록과 같은지). 삭제/받기 뒤 갱신. */
    fun biosHave(sys: KitSystem, f: KitBiosFile): Boolean {
        kitTick
        val dst = biosDest(sys, f) ?: return false
        return dst.isFile && (f.size <= 0 || dst.length() == f.size)
    }

    fun biosDelete(sys: KitSystem, f: KitBiosFile) {
        if (!hasStorageAccess()) { setStorageDialog(true); return }
        val dst = biosDest(sys, f) ?: return
        if (dst.exists() && !dst.delete()) setToast("지우지 못했어요") else setToast("${f.fileName}")
        kitTick++
    }

    fun biosDownload(sys: KitSystem, f: KitBiosFile) {
        val key = "bios:${f.id}"
        if (kitProgress.containsKey(key)) return
        val dst = biosDest(sys, f) ?: run { setToast("안전하지 않은 파일 이름이라 받지 않았어요"); return }
        if (!hasStorageAccess()) { pendingKitBios = sys to f; setStorageDialog(true); return }
        kitProgress[key] = 0f
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { biosDownloadCopy(f, dst, key) }
                setToast("${biosDirRel(sys.system)}/${f.fileName}")
            } catch (e: IOException) { setToast("받다가 멈췄어요. 다시 누르면 이어서 받아요") }
            catch (e: Exception) { onApiError(e) }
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
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val cr = getApplication<Application>().contentResolver
            var err: String? = null
            for (uri in uris) {
                if (report.media.size >= REPORT_MAX_FILES) { err = "사진·영상은 최대 ${REPORT_MAX_FILES}개까지예요"; break }
                if (report.media.any { it.uri == uri }) continue          // 이미 붙은 미디어는 건너뜀
                val r = withContext(Dispatchers.IO) { loadReportMedia(cr, uri) }
                val m = r.media
                if (r.tooBigVideo > 0) { compressOffer = CompressOffer(uri, r.tooBigVideo); continue }
                if (m == null) { err = r.error; continue }
                val total = report.media.sumOf { it.size }
                if (total + m.size > REPORT_MAX_TOTAL) err = "한 번에 보낼 수 있는 용량(400MB)을 넘었어요" else report.media += m
            }
            if (err != null) setToast(err)
        }
    }

    fun removeReportMedia(index: Int) {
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
    private fun compressDir() = java.io.File(getApplication<Application>().cacheDir, "report-video").apply { mkdirs() }

    private fun deleteCompressed(uri: Uri) {
        if (uri.scheme != "file") return
        runCatching { java.io.File(requireNotNull(uri.path)).delete() }
    }

    /** 압축 제안을 닫는다. */
    fun declineCompress() { compressOffer = null }

    /** 진행 중인 압축을 멈춘다. */
    fun cancelCompress() { compressJob?.cancel() }

}

const val REPORT_MAX_FILES = 4          // 사진·영상 최대 개수
const val REPORT_MAX_TOTAL = 400L * 1024 * 1024   // 한 번에 보낼 수 있는 첨부 합계 최대 용량(400MB)
