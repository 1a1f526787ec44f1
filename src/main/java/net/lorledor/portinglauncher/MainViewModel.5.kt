package net.lorledor.portinglauncher

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.LruCache
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Largest video a report can carry, 300MB. */
const val REPORT_VIDEO_MAX = 300L * 1024 * 1024

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val app = app
    private val prefs = Prefs(app)
    private val api = Api(prefs)
    /**
     * Holds 64 bitmaps, each counted as one entry whatever its size.
     */
    private val thumbs = LruCache<String, Bitmap>(64)

    private val notifyState = mutableStateOf(prefs.notifyEnabled)
    val notifyEnabled get() = notifyState.value
    private var compressJob: Job? = null

    /** A picked video waiting to be compressed before it can be attached. */
    class CompressOffer(val uri: Uri, val size: Long)

    fun startCompress() {
        val offer = compressOffer ?: return
        /**
         * The offer is cleared before the job starts, so a second call finds nothing and returns.
         */
        compressOffer = null
        compressing = true
        compressProgress = 0f
        compressJob = viewModelScope.launch {
            val out = try {
                compressReportVideo(app, offer.uri, compressDir(), REPORT_VIDEO_MAX, onProgress = { compressProgress = it })
            } catch (e: CancellationException) {
                // Rethrown so the coroutine still ends as cancelled. This catch must stay above
                // the Exception catch, because CancellationException is itself an Exception and
                // would otherwise come back as a null result.
                compressing = false
                toast = "압축을 취소했어요"
                throw e
            } catch (e: Exception) {
                null
            }
            compressing = false
            if (out == null) {
                toast = "영상을 압축하지 못했어요"
                return@launch
            }
            val r = withContext(Dispatchers.IO) { loadReport(out) }
            val m = r.media
            if (m == null) {
                // A compressed file that is not attached is always deleted, so the compress folder
                // only keeps files that are in the report.
                out.delete()
                toast = if (r.tooBigVideo > 0) "압축해도 300MB 가 넘어요. 더 짧게 잘라서 올려 주세요"
                        else r.error ?: "영상을 읽지 못했어요"
            } else if (report.media.size >= 4) {
                out.delete()
                toast = "사진·영상은 최대 4개까지예요"
            } else if (report.media.sumOf { it.size } + m.size > 400L * 1024 * 1024) {
                out.delete()
                toast = "한 번에 보낼 수 있는 용량(400MB)을 넘었어요"
            } else {
                report.media += m
                // Integer division drops the fraction, so 300,000,000 bytes shows as 286MB.
                toast = "압축했어요 (${m.size / (1024 * 1024)}MB)"
            }
        }
    }

    fun sendReport() {
        if (reportSending) return
        val title = report.title.trim()
        val body = report.body.trim()
        if (title.isEmpty()) { toast = "제목을 적어 주세요"; return }
        if (body.isEmpty()) { toast = "내용을 적어 주세요"; return }

        val device = if (report.includeDevice) JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            .put("launcher", "1.3.48 (54)")
        else null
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
        // Set before launching, so a repeated tap stops at the reportSending check until the
        // upload finishes.
        reportSending = true
        reportProgress = 0f
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.uploadReport(payload) { reportProgress = it } }
                report.clear()
                // Only after a successful upload; after a failure, the compressed files stay for a
                // retry.
                compressDir().listFiles()?.forEach { it.delete() }
                toast = "제보를 보냈어요. 고마워요!"
            } catch (e: Exception) {
                // A 401 goes to onApiError instead of a toast.
                if (e is ApiException && e.status == 401) onApiError(e) else toast = reportMessage(e)
            }
            reportSending = false
        }
    }

    /** Toast text for a failed report upload. */
    private fun reportMessage(e: Throwable) = when {
        // A plain IOException here means the connection dropped mid-upload. Connect and
        // unknown-host failures fall through to message(e).
        e !is ApiException && e is java.io.IOException &&
            e !is java.net.ConnectException && e !is java.net.UnknownHostException ->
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
        prefs.notifyEnabled = on
        notifyState.value = on
        UpdateCheck.apply(app, on)
    }

    fun game(slug: String): Game? = games.firstOrNull { it.slug == slug }

    /** NAS folder for a game: its own path when one is set, otherwise the slug. */
    private fun nasFolder(slug: String): String = game(slug)?.nasPath?.takeIf { it.isNotBlank() } ?: slug

    /** Scans a known game by its entry, anything else by its NAS folder. */
    private fun scanFor(d: Dav, slug: String): NasScan {
        val g = game(slug)
        return if (g != null) d.scanGame(g) else d.scan(nasFolder(slug))
    }

    /** Files to show on screen: the server listing when there is one, the direct scan
     *  otherwise. */
    private fun scanForDisplay(d: Dav, slug: String): NasScan =
        game(slug)?.let { d.scanFromServer(it) } ?: scanFor(d, slug)

    suspend fun thumb(url: String, auth: String? = null): Bitmap? {
        thumbs[url]?.let { return it }
        // Failures return null and are not cached, so the next call tries again.
        val b = try { withContext(Dispatchers.IO) { api.thumbnail(url, auth) } } catch (e: Exception) { null }
        if (b != null) thumbs.put(url, b)
        return b
    }
}
