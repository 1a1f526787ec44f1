/*
 * Talks to the launcher's REST backend over OkHttp and turns its JSON replies into the app's model
 * types. It also fetches images, byte blobs and resumable file downloads. Every request starts in
 * builder, which asks the token supplier on each call and attaches the Bearer header only when the
 * URL's host equals the configured base host. JSON calls then go through exec, which reads the
 * body leniently and turns any non-2xx status into ApiException with the server's error string or
 * http_<code>. Field reads use str and strOrNull, so null or missing fields become "" or null
 * instead of throwing. sendReport and download skip exec so they can stream bodies and report
 * progress.
 */
package net.lorledor.portinglauncher

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSONObject 문자열 필드 헬퍼. null 은 빈 문자열로 정규화한다.
 */
private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")

/** `path` 배열과 비어 있지 않은 `name` 이 있어야 [ApkRef] 를 만든다. 아니면 null. */
private fun JSONObject.toApkRef(): ApkRef? {
    val arr: JSONArray = optJSONArray("path") ?: return null
    val path = (0 until arr.length()).map { arr.optString(it, "") }
    val name = str("name")
    // A blank name or an empty path rejects the whole entry, so the game ends up with apk = null
    // rather than a partial reference.
    if (name.isBlank() || path.isEmpty()) return null
    return ApkRef(name, path, optLong("size", 0L), optLong("mtime", 0L), str("etag"))
}

/** null 이거나 공백뿐인 문자열 필드는 null 로 돌려준다. */
private fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").takeIf { it.isNotBlank() }

private fun JSONObject.toMember() = Member(
    username = str("username"),
    name = str("name"),
    status = str("status"),
    // http:// avatar 는 https:// 로 바꾼다.
    avatar = strOrNull("avatar")?.replaceFirst("http://", "https://"),
)

/** 베타 판정: 버전 문자열 앞 메이저 숫자가 1 미만이면 베타. 'v' 접두사 허용. 파싱 실패는 프로덕션 취급(false). */
fun isBetaVersion(v: String): Boolean {
    // The regex is anchored at the start of the trimmed string: "v0.9.3" gives major 0 and is
    // beta, "1.2" is not, and "beta" has no match and so is not.
    val m = Regex("""^[vV]?(\d+)""").find(v.trim()) ?: return false
    val major = m.groupValues[1].toIntOrNull() ?: return false
    return major < 1
}


/** REST 클라이언트. 세션은 Bearer 토큰(base 호스트에만 전송). */
class Api(private val token: () -> String?) {
    /**
     * Trailing slashes are trimmed so that "$base/api/..." always joins with exactly one slash;
     * toHttpUrl throws during construction if the property holds an invalid URL.
     */
    private val base = System.getProperty("launcher.api", "https://game.example/ddolchu-launcher")!!.trimEnd('/')
    private val baseHost = base.toHttpUrl().host
    /**
     * Shared by every call; sendReport derives a copy from it with longer timeouts instead of
     * changing these values.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun builder(url: String): Request.Builder {
        val b = Request.Builder().url(url)
        // A null token means no header. Only the host string is compared, not scheme or port, so
        // an image on another host never receives the token.
        token()?.let { t ->
            // 토큰은 앱 백엔드(호스트)에만 - 이미지/APK가 외부 CDN이어도 유출 금지.
            if (url.toHttpUrl().host == baseHost) b.header("Authorization", "Bearer $t")
        }
        return b
    }

    /**
     * The body is read fully before checking status. Empty or non-JSON text becomes an empty
     * object, so a 404 with a plain-text body throws ApiException("http_404", 404). A 2xx reply
     * that isn't JSON returns {}, and later getJSONObject or getString calls then throw
     * JSONException.
     */
    private fun exec(req: Request.Builder): JSONObject {
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string()
            val json = try { JSONObject(text ?: "") } catch (e: Exception) { JSONObject() }
            if (!resp.isSuccessful) {
                throw ApiException(json.optString("error", "http_${resp.code}"), resp.code)
            }
            return json
        }
    }

    private fun post(path: String, body: JSONObject?): JSONObject {
        // A null body still sends the literal "{}" as application/json.
        val req = builder(base + path).post((body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
        return exec(req)
    }

    /**
     * getString and getJSONObject throw JSONException, not ApiException, if the reply lacks token
     * or member.
     */
    private fun JSONObject.auth() = AuthResult(getString("token"), getJSONObject("member").toMember())

    fun signup(username: String, name: String, password: String): AuthResult =
        post("/api/signup", JSONObject().put("username", username).put("name", name).put("password", password)).auth()

    fun login(username: String, password: String): AuthResult =
        post("/api/login", JSONObject().put("username", username).put("password", password)).auth()

    fun me(): Member = exec(builder("$base/api/me")).getJSONObject("member").toMember()

    /**
     * Swallows every exception, so logout never throws, even when the server is unreachable.
     */
    fun logout() { try { post("/api/logout", null) } catch (e: Exception) {} }

    /** 서버가 만든 갤러리 JSON 원문. */
    fun gamesRaw(): String = exec(builder("$base/api/games?apps=1")).toString()

    /**
     * Split in two so the raw text from gamesRaw can be kept and passed to parseGames separately.
     */
    fun games(): List<Game> = parseGames(gamesRaw())

    /** 갤러리 JSON 원문 → 표시 모델. */
    fun parseGames(raw: String): List<Game> {
        // A missing "games" array throws, while a missing "files" array on an entry yields an
        // empty list.
        val arr = JSONObject(raw).getJSONArray("games")
        return (0 until arr.length()).map { i ->
            val g = arr.getJSONObject(i)
            val files = g.optJSONArray("files")?.let { fa ->
                (0 until fa.length()).map { j -> fa.getJSONObject(j).run {
                    // optLong without a fallback gives 0 when size is absent.
                    GameFile(str("id"), str("name"), optLong("size"), str("label"), str("uploadedAt"), str("url"))
                } }
            } ?: emptyList()
            Game(
                slug = g.str("slug"), title = g.str("title"), summary = g.str("summary"),
                body = g.str("body"), version = g.str("version"), platform = g.str("platform"),
                thumbUrl = g.strOrNull("thumbUrl"), externalUrl = g.strOrNull("externalUrl"),
                updatedAt = g.str("updatedAt"), files = files,
                // 비어 있으면 nasPath는 slug, source는 "wooggom"으로 대체.
                nasPath = g.str("nasPath").ifBlank { g.str("slug") },
                source = g.str("source").ifBlank { "wooggom" },
                iconUrl = g.strOrNull("iconUrl"),
                packageName = g.str("packageName"),
                apk = g.optJSONObject("apk")?.toApkRef(),
            )
        }
    }

    /** /api/emukit → 키트 데이터(앱/BIOS). */
    fun emukit(): KitData {
        // Missing apps or bios arrays give empty lists rather than an error.
        val j = exec(builder("$base/api/emukit"))
        val apps = j.optJSONArray("apps")?.let { a ->
            (0 until a.length()).map { i ->
                val f = a.getJSONObject(i)
                KitApp(
                    f.str("id"), f.str("kind"), f.str("title"), f.str("description"),
                    f.str("version"), f.str("packageName"), f.optLong("size"), f.strOrNull("iconUrl"),
                )
            }
        } ?: emptyList()
        val bios = j.optJSONArray("bios")?.let { b ->
            (0 until b.length()).map { i ->
                val s = b.getJSONObject(i)
                val files = s.optJSONArray("files")?.let { fa ->
                    (0 until fa.length()).map { k ->
                        val x = fa.getJSONObject(k)
                        KitBiosFile(
                            x.str("id"), x.str("group"), x.str("title"),
                            x.str("description"), x.str("fileName"), x.optLong("size"),
                        )
                    }
                } ?: emptyList()
                // For example, system "ps2" with a blank label is shown as "PS2".
                val sys = s.str("system")
                // label 없으면 system을 대문자로.
                KitSystem(sys, s.str("label").ifBlank { s.str("system").uppercase() }, files)
            }
        } ?: emptyList()
        return KitData(apps, bios)
    }

    /** 키트 파일 다운로드 URL(앱-백엔드 host 게이트 → Bearer 자동). */
    fun emukitFileUrl(id: String) = "$base/api/emukit/$id/file"

    /** /api/roms → ROM 폴더(플랫폼) 목록. */
    fun roms(): RomList {
        val j = exec(builder("$base/api/roms"))
        val plats = j.optJSONArray("platforms")?.let { a -> (0 until a.length()).map { i ->
            val p = a.getJSONObject(i)
            val games = p.optJSONArray("games")?.let { ga -> (0 until ga.length()).map { k ->
                val g = ga.getJSONObject(k)
                // kind defaults to "file", and the path array is read element by element like
                // ApkRef's path.
                RomGame(
                    g.str("title"), g.str("titleEn"), g.str("kind").ifBlank { "file" },
                    g.optJSONArray("path")?.let { pa ->
                        (0 until pa.length()).map { t -> pa.optString(t, "") }
                    } ?: emptyList(),
                    g.optLong("size"), g.optLong("mtime"), g.str("coverUrl"),
                )
            } } ?: emptyList()
            // A blank name falls back to folder, and a blank company falls back to "기타".
            RomPlatform(p.str("folder"), p.str("name").ifBlank { p.str("folder") }, p.optString("company", "").ifBlank { "기타" }, games)
        } } ?: emptyList()
        // 서버가 빈 결과의 사유를 error 필드로 알려준다.
        return RomList(plats, j.strOrNull("error"))
    }

    /**
     * 버그 신고 제출. 미디어는 Uri에서 스트리밍(Uri→RequestBody)하며, 진행률은 써진 바이트/총합.
     * 실패=ApiException.
     */
    fun sendReport(resolver: ContentResolver, r: BugReportPayload, onProgress: (Float) -> Unit) {
        // Coerced to at least 1 so the percentage never divides by zero when there is no media or
        // every size is 0.
        val total = r.media.sumOf { it.size }.coerceAtLeast(1L)
        var written = 0L; var lastPct = -1
        // One counter is shared by all media parts, so progress runs across the whole upload. The
        // callback fires only when the integer percent changes: with a total of 200 bytes, written
        // 50 gives onProgress(0.25). The cap keeps it at 100 if more bytes are counted than
        // declared.
        val progress = { n: Long ->
            written += n
            val pct = (written * 100 / total).toInt().coerceAtMost(100)
            if (pct != lastPct) { lastPct = pct; onProgress(pct / 100f) }
        }
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("category", r.category)
            .addFormDataPart("categories", r.categories)
            .addFormDataPart("title", r.title)
            .addFormDataPart("body", r.body)
        // Optional fields are added only when non-null; device is sent as its toString.
        r.gameSlug?.let { form.addFormDataPart("game_slug", it) }
        r.romName?.let { form.addFormDataPart("rom_name", it) }
        r.device?.let { form.addFormDataPart("device", it.toString()) }
        r.media.forEach { f ->
            form.addFormDataPart("files", f.name,
                UriStreamBody(resolver, f.uri, f.mime.toMediaType(), f.size, progress))
        }
        val req = builder("$base/api/reports").post(form.build()).build()
        // A derived client shares the base client's settings but allows 120 s writes and 180 s
        // reads for large uploads. On success the response body is read and discarded.
        client.newBuilder().writeTimeout(120, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).build()
            .newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // Error text is taken from the same "error" field that exec uses, with
                    // http_<code> as the fallback.
                    val msg = try {
                        JSONObject(text).optString("error", "http_${resp.code}")
                    } catch (e: Exception) {
                        "http_${resp.code}"
                    }
                    throw ApiException(msg, resp.code)
                }
            }
    }

    /** 최신 릴리스. versionCode가 없으면 null(업데이트 UI 숨김). */
    fun launcher(): LauncherInfo? {
        val j = exec(builder("$base/api/launcher"))
        // A missing or non-positive versionCode means no release to offer.
        val code = j.optInt("versionCode", 0)
        if (code <= 0) return null
        return LauncherInfo(code, j.str("versionName"), j.str("url"), j.optLong("size"))
    }

    /** NAS WebDAV 설정. 미설정이거나 baseUrl이 비면 null(UI 숨김). */
    fun nas(): NasConfig? {
        val j = exec(builder("$base/api/nas"))
        // A missing or false "configured" flag counts as not configured.
        if (!j.optBoolean("configured")) return null
        val url = j.str("baseUrl")
        if (url.isBlank()) return null
        return NasConfig(url, j.str("root"), j.str("username"), j.str("password"))
    }

    /** 썸네일 이미지. 폭이 maxDim 이하가 되도록 샘플링해 디코드한다. */
    fun thumbnail(url: String, auth: String? = null): Bitmap? {
        val b = builder(url)
        // header() replaces any Bearer header that builder set, so an explicit auth value takes
        // priority.
        auth?.let { b.header("Authorization", it) }
        client.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bytes = resp.body?.bytes() ?: return null
            // 먼저 크기만 읽고, 2의 거듭제곱 샘플링으로 메모리 사용을 줄인다.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This decode only fills bounds. If the bytes aren't an image, outWidth stays
            // negative, the loop doesn't run, and the second decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val maxDim = 1000
            var sample = 1
            // Only width is checked: for 3000 px, 3000/1 and 3000/2 exceed 1000 but 3000/4 = 750
            // does not, so sample becomes 4.
            while (bounds.outWidth / sample > maxDim) sample *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    /** URL 내용을 바이트로. 실패하거나 maxBytes를 넘으면 null. */
    fun bytes(url: String, maxBytes: Long = 8L shl 20): ByteArray? {
        val b = builder(url)
        client.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body ?: return null
            // The check uses the declared Content-Length, before any bytes are read.
            if (body.contentLength() > maxBytes) return null
            return body.bytes()
        }
    }

    /**
     * 중단 지점부터 이어받기를 지원하는 다운로드(HTTP Range + <id>.part 파일).
     * 서버가 Range를 무시(200)하면 처음부터 다시 쓴다. 416=이미 끝난 .part.
     */
    fun download(url: String, dir: File, id: String, name: String, expectedSize: Long, onProgress: (Float) -> Unit): File {
        dir.mkdirs()
        // Characters that are illegal in file names become "_", so "a/b:c.apk" turns into
        // "a_b_c.apk". The final file is "<id>_<safe>" and the partial file is "<id>.part".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val finalFile = File(dir, "${id}_$safe")
        // When expectedSize is 0 or less, any existing final file counts as complete.
        if (finalFile.exists() && (expectedSize <= 0 || finalFile.length() == expectedSize)) return finalFile
        val part = File(dir, "$id.part")
        // .part가 기대 크기를 넘었으면 손상 → 버리고 처음부터
        var resume = if (part.exists()) part.length() else 0L
        if (expectedSize > 0 && resume > expectedSize) { part.delete(); resume = 0L }
        val req = builder(url)
        // A Range header is sent only when there are bytes to resume from.
        if (resume > 0) req.header("Range", "bytes=$resume-")
        client.newCall(req.build()).execute().use { resp ->
            if (resp.code == 416) { // 이미 다 받음
                part.delete()
                // The .part file is deleted and the call recurses with resume 0, so the retry
                // sends no Range and downloads from the start.
                return download(url, dir, id, name, expectedSize, onProgress)
            }
            if (!resp.isSuccessful) {
                val msg = try {
                    JSONObject(resp.body?.string() ?: "").optString("error", "http_${resp.code}")
                } catch (e: Exception) {
                    "http_${resp.code}"
                }
                throw ApiException(msg, resp.code)
            }
            // A 200 reply to a Range request carries the full body, so writing restarts at 0 and
            // setLength(0) truncates the old bytes.
            val resumed = resp.code == 206 && resume > 0
            val startAt = if (resumed) resume else 0L
            val body = resp.body ?: throw IOException("empty body")
            // For example, resume 400 with a 206 of length 600 gives a total of 1000. An unknown
            // length falls back to expectedSize.
            val total = if (body.contentLength() > 0) startAt + body.contentLength() else expectedSize
            RandomAccessFile(part, "rw").use { raf ->
                if (resumed) raf.seek(startAt) else raf.setLength(0)
                val buf = ByteArray(64 * 1024)
                var done = startAt
                var lastPct = -1
                body.byteStream().use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // The integer percent only throttles callbacks; the reported fraction
                            // is exact.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(done.toFloat() / total) }
                        }
                    }
                }
                // Throwing here leaves the .part file in place, so the next call resumes from its
                // length.
                if (total > 0 && done < total) throw IOException("incomplete")
            }
            // Any stale final file, such as one with the wrong size, is removed first so it cannot
            // block the rename.
            finalFile.delete()
            if (!part.renameTo(finalFile)) throw IOException("rename failed")
            return finalFile
        }
    }
}
