/*
 * Talks to a WebDAV server over OkHttp. It builds URLs under a base URL and an optional root
 * folder, lists folders with Depth-1 PROPFIND, parses the multistatus XML into entries, and walks
 * folder trees under depth and entry caps. The scan methods turn those listings into a NasScan
 * holding one APK, obb and data files, and a cover, and scanGame chooses the scan for each game.
 * download fills a part file, resuming with Range when the server honours it, and reports byte
 * deltas through a callback. Every request carries the same Basic auth header and goes through one
 * shared client.
 */
package net.lorledor.portinglauncher

import android.net.Uri
import android.util.Xml
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

class Dav(private val cfg: NasConfig, base: OkHttpClient) {

    /**
     * Construction throws if the configured base URL, after trimming whitespace and trailing
     * slashes, does not parse as an HTTP or HTTPS URL.
     */
    private val baseUrl: HttpUrl =
        cfg.baseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: throw IllegalArgumentException("")
    /**
     * Basic credentials are encoded as UTF-8 and reused on every PROPFIND and GET.
     */
    val authHeader: String = Credentials.basic(cfg.username, cfg.password, Charsets.UTF_8)

    // 전송 타임아웃은 넉넉히. Range resume 전제라 끊기면 이어받는다
    private val client =
        base.newBuilder().readTimeout(60, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build()

    /** NAS의 루트 폴더 경로 세그먼트 (absolute가 아니면 url 앞에 붙는다) */
    private val rootSegments: List<String> =
        cfg.root.split('/').filter { it.isNotEmpty() }

    /**
     * Each segment is added with addPathSegment, which percent-encodes it, so a name with spaces
     * or a slash stays one segment. For example, root "games", segments [x, "a b"] and dir=true
     * give base/games/x/a%20b/.
     */
    fun url(segments: List<String>, dir: Boolean, absolute: Boolean = false): String {
        val b = baseUrl.newBuilder()
        // absolute면 루트 세그먼트 없이 DAV 루트 기준
        if (!absolute) rootSegments.forEach { b.addPathSegment(it) }
        segments.forEach { b.addPathSegment(it) }
        if (dir) b.addPathSegment("")   // 디렉터리는 끝 슬래시
        return b.build().toString()
    }

    // ── 목록 ─────────────────────────────────────────────
    private fun list(segments: List<String>, absolute: Boolean = false): List<DavEntry>? {
        // Depth 1 returns only the folder and its direct children. The body asks only for the
        // properties that parse reads.
        val req = Request.Builder()
            .url(url(segments, true, absolute))
            .header("Authorization", authHeader)
            .header("Depth", "1")
            .method("PROPFIND", PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType()))
            .build()
        // This is the decoded request path without its trailing slash. parse drops the response
        // whose decoded href equals it.
        val self = Uri.decode(req.url.encodedPath).trimEnd('/')
        // use closes the response on every exit, including the early returns and the throws.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            // 인증/권한 실패는 다른 에러와 구분한다
            if (resp.code == 401 || resp.code == 403) throw NasException(resp.code, "auth")
            if (!resp.isSuccessful) throw NasException(resp.code, "http_${resp.code}")
            // A missing body counts as an empty folder. Only 404 yields null, which callers treat
            // as a missing folder and skip.
            return resp.body?.byteStream()?.let { parse(it, self) } ?: emptyList()
        }
    }

    /** DAV 루트 기준 목록 — NAS 루트를 붙이지 않는다. 비었거나 안전하지 않은 세그먼트는 막는다 */
    fun listAbs(segments: List<String>): List<DavEntry>? {
        // Empty paths are rejected, so an absolute listing never targets the DAV root itself.
        if (segments.isEmpty() || !segments.all(::safeSegment))
            throw NasException(0, "")
        return list(segments, absolute = true)
    }

    /** base(DAV 루트 기준) 안의 파일을 즉석에서 걸어 모은다.
     *  깊이·개수 상한을 둬서 NAS 를 무한히 따라걷지 않게 한다 */
    fun walkAbs(base: List<String>): List<AbsFile> {
        // Depth-first walk using an explicit stack of paths relative to base.
        if (base.isEmpty() || !base.all(::safeSegment)) throw NasException(0, "")
        val out = mutableListOf<AbsFile>()
        val stack = ArrayDeque<List<String>>().apply { add(emptyList()) }
        // Folders and files both use up the budget. With 5000 left, the 5001st accepted entry
        // throws too_many.
        var left = MAX_ENTRIES
        while (stack.isNotEmpty()) {
            val cur = stack.removeLast()
            // Paths deeper than MAX_DEPTH segments are dropped silently instead of failing the
            // walk.
            if (cur.size > MAX_DEPTH) continue
            for (e in list(base + cur, absolute = true) ?: continue) {
                if (!safeSegment(e.name) || ignoredName(e.name)) continue
                if (--left < 0) throw NasException(0, "too_many")
                if (e.isDir) stack.add(cur + e.name)
                else out += AbsFile(cur + e.name, url(base + cur + e.name, dir = false, absolute = true),
                    e.size.coerceAtLeast(0L), e.mtime)
            }
        }
        // Sorting by the slash-joined relative path makes the order independent of stack order.
        return out.sortedBy { it.rel.joinToString("/") }
    }

    /**
     * Streaming pull parse. The fields for each response reset at its opening tag and become an
     * entry at its closing tag.
     */
    private fun parse(input: InputStream, selfPath: String): List<DavEntry> {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(input, null)
        val out = mutableListOf<DavEntry>()
        // A size of -1 marks a missing getcontentlength. Callers clamp it to 0.
        var href = ""; var dir = false; var size = -1L; var mtime = 0L; var etag = ""
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            // Text and elements outside the DAV: namespace are skipped. Because namespace
            // processing is on, the prefix the server uses does not matter.
            if (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_TAG || p.namespace != "DAV:") {
                ev = p.next(); continue
            }
            when (ev) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "response" -> { href = ""; dir = false; size = -1L; mtime = 0L; etag = "" }
                    // resourcetype 안의 <collection/> 자식이 디렉터리 신호다 — 자식이 있는 태그에
                    // nextText()를 쓰면 예외가 나므로 그런 태그에는 쓰지 않는다
                    "collection" -> dir = true
                    "href" -> href = p.nextText().trim()
                    "getcontentlength" -> size = p.nextText().trim().toLongOrNull() ?: -1L
                    "getlastmodified" -> mtime = parseDate(p.nextText().trim())
                    "getetag" -> etag = p.nextText().trim().trim('"')
                }
                XmlPullParser.END_TAG -> if (p.name == "response") {
                    val pathRaw = if (href.contains("://")) "/" + href.substringAfter("://").substringAfter('/', "") else href
                    val path = pathRaw.substringBefore('?')
                    val dec = Uri.decode(path).trimEnd('/')
                    val name = dec.substringAfterLast('/')
                    // 셀프 응답(요청한 폴더 자신)은 빼고, 이름 있는 것만
                    if (name.isNotEmpty() && dec != selfPath)
                        out += DavEntry(name, dir, size, mtime, etag)
                }
            }
            ev = p.next()
        }
        return out
    }

    /**
     * An unparseable date becomes 0, so that entry ranks oldest in the maxByOrNull picks.
     */
    private fun parseDate(s: String): Long = try {
        ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
    } catch (e: Exception) { 0L }

    /** 폴더 경로를 세그먼트 리스트로. 비었거나 안전하지 않은 세그먼트가 있으면 null. */
    private fun folderSegments(folder: String): List<String>? {
        // Leading, trailing and doubled slashes produce no segments.
        val segs = folder.split('/').filter { it.isNotEmpty() }
        if (segs.isEmpty() || !segs.all(::safeSegment)) return null
        return segs
    }

    // ── 카탈로그 스캔: 경량 2단 ──
    fun scan(folder: String): NasScan? {
        val segs = folderSegments(folder) ?: return null
        val top = list(segs, false) ?: return null
        // The match ignores case, but the server's own spelling is returned for building URLs.
        val apkDirName = dirNamed(top, "apk")
        // maxByOrNull keeps the first entry among equal mtimes.
        val newestApk = if (apkDirName != null)
            list(segs + apkDirName, false)
                ?.filter { !it.isDir && it.name.endsWith(".apk", true) && safeSegment(it.name) }
                ?.maxByOrNull { it.mtime }
        else null
        // Top-level APKs are used only when the apk folder is absent, unlistable, or holds no
        // valid APK.
        val apkFallback = if (newestApk == null)
            top.filter { !it.isDir && it.name.endsWith(".apk", true) && safeSegment(it.name) }
                .maxByOrNull { it.mtime }
        else null
        // A one-element array lets the obb and data walks draw from a single shared budget of
        // MAX_ENTRIES.
        val budget = intArrayOf(MAX_ENTRIES)
        val obbFiles = walk(segs, dirNamed(top, "obb"), NasGroup.Obb, budget)
        val dataFiles = walk(segs, dirNamed(top, "data"), NasGroup.Data, budget)
        // 커버는 top-level에서 알려진 파일명만 찾는다
        val cover = findCover(segs, top)
        return NasScan(
            apk = when {
                // An APK from the apk folder wins over a top-level one.
                apkDirName != null && newestApk != null -> NasFile(
                    NasGroup.Apk, newestApk.name, url(segs + apkDirName + newestApk.name, false),
                    newestApk.size.coerceAtLeast(0), newestApk.mtime, newestApk.etag)
                apkFallback != null -> NasFile(
                    NasGroup.Apk, apkFallback.name, url(segs + apkFallback.name, false),
                    apkFallback.size.coerceAtLeast(0), apkFallback.mtime, apkFallback.etag)
                else -> null
            },
            obb = obbFiles, data = dataFiles, cover = cover)
    }

    private fun dirNamed(entries: List<DavEntry>, name: String): String? =
        entries.firstOrNull { it.isDir && it.name.equals(name, true) }?.name

    /** 나니나니 방식: @APKS 폴더에서 <slug>.apk 파일 하나만 찾는다. */
    fun scanNaninani(slug: String): NasScan? {
        // The slug becomes part of a file name, so it must pass safeSegment.
        if (!safeSegment(slug)) return null
        // 폴더 이름의 대소문자 후보를 순서대로 시도한다 — 처음으로 목록이 읽힌 폴더만 본다
        for (dir in listOf("@APKS", "@apks", "@Apks")) {
            val entries = list(listOf("", dir), false) ?: continue
            val apk = entries.firstOrNull {
                // The match ignores case, but the URL uses the name as listed.
                !it.isDir && it.name.equals("$slug.apk", ignoreCase = true) && safeSegment(it.name)
            } ?: return null
            return NasScan(NasFile(
                NasGroup.Apk, apk.name, url(listOf("", dir, apk.name), false),
                apk.size.coerceAtLeast(0), apk.mtime, apk.etag),
                emptyList(), emptyList(), null)
        }
        return null
    }

    /** 서버가 알려준 위치만 쓴다 — 목록 조회 없음 */
    fun scanFromServer(g: Game): NasScan? {
        // No listing is made. A server-given path or name that fails validation yields null.
        val apk = g.apk ?: return null
        if (apk.path.isEmpty() || !apk.path.all(::safeSegment)
            || !safeSegment(apk.name) || !apk.name.endsWith(".apk", ignoreCase = true)) return null
        return NasScan(NasFile(NasGroup.Apk, apk.name, url(apk.path, false),
            apk.size.coerceAtLeast(0), apk.mtime, apk.etag), emptyList(), emptyList(), null)
    }

    /** 게임 종류별 진입점 — 앱은 서버가 알려준 위치, 나니나니 방식은 @APKS 폴더,
      *  그 외는 nas_path(비었으면 slug) 폴더 스캔 */
    fun scanGame(g: Game): NasScan? = when {
        // isApp is checked before isNaninani, so a game flagged as both takes the server path.
        g.isApp -> scanFromServer(g)
        g.isNaninani -> scanNaninani(g.slug)
        else -> scan(g.nasPath.ifBlank { g.slug })
    }

    /**
     * Makes one listing of the folder. Returns null when the folder is invalid or missing, or
     * holds no cover.
     */
    fun coverUrl(folder: String): String? =
        folderSegments(folder)?.let { segs -> list(segs, false)?.let { findCover(segs, it)?.url } }

    private fun findCover(base: List<String>, top: List<DavEntry>): NasFile? {
        // COVERS order sets the priority: the first name in it that exists wins, not the first
        // entry in the listing.
        for (name in COVERS) {
            val e = top.firstOrNull { !it.isDir && it.name.equals(name, true) } ?: continue
            // Covers are tagged with the Data group.
            return NasFile(NasGroup.Data, e.name, url(base + e.name, false),
                e.size.coerceAtLeast(0), e.mtime, e.etag)
        }
        return null
    }

    /**
     * Returns an empty list when the group folder was not found at the top level. rel paths are
     * relative to topName.
     */
    private fun walk(base: List<String>, topName: String?, group: NasGroup, budget: IntArray): List<NasFile> {
        if (topName == null) return emptyList()
        val out = mutableListOf<NasFile>()
        val stack = ArrayDeque<List<String>>()  // rel components
        stack.add(emptyList())
        while (stack.isNotEmpty()) {
            val rel = stack.removeLast()
            if (rel.size > MAX_DEPTH) continue
            val children = list(base + topName + rel, false) ?: continue
            for (c in children) {
                if (!safeSegment(c.name) || ignoredName(c.name)) continue
                // data 슬롯에서만 Android/data 는 건너뛴다
                if (group == NasGroup.Data) {
                    // Skips only the data folder directly inside a top-level Android folder.
                    // Deeper Android/data pairs are kept.
                    if (rel.size == 1 && rel[0].equals("Android", true) && c.name.equals("data", true)) continue
                }
                // The budget is decremented before the check and is shared with the caller's other
                // walk.
                budget[0]--
                if (budget[0] < 0) throw NasException(0, "too_many")
                if (c.isDir) stack.add(rel + c.name)
                else out += NasFile(group, (rel + c.name).joinToString("/"),
                    url(base + topName + rel + c.name, false), c.size.coerceAtLeast(0), c.mtime, c.etag)
            }
        }
        return out.sortedBy { it.rel }
    }

    // ── 바이트 이동: Range resume ────────────────────────
    /**
     * [url]을 [part]로 받는다. 이어받기 가능하면 Range로 resume, 아니면 0바이트부터 재시작.
     * [onBytes]는 **실제로 받은 바이트 델타만** 보고한다 — 재시작 롤백은 음수로 보고해서
     * 카운터가 어긋나지 않게 한다. [expected]는 서버가 알려준 총 길이(알면).
     */
    fun download(url: String, part: File, expected: Long, onBytes: (Long) -> Unit) {
        // mkdirs는 부모가 이미 있으면 false를 돌려주므로, 실제로 디렉터리가 없을 때만 실패로 본다
        part.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("폴더를 만들지 못했어요") }
        // The existing part length is the resume offset.
        var have = if (part.exists()) part.length() else 0L
        // part가 이미 목표 크기보다 크면 손상 — 버리고 처음부터
        if (expected > 0 && have > expected) { part.delete(); have = 0L }
        // Resumed bytes are reported once up front, so totals include them.
        if (have > 0) onBytes(have)   // 이어받는 만큼은 이미 받은 것으로 센다

        // With an unknown size the loop ends through the return after one response. If the part
        // already has the expected length, no request is made.
        while (expected <= 0 || have != expected) {
            val req = Request.Builder().url(url).header("Authorization", authHeader)
            // Open-ended range: from the current offset to the end.
            if (have > 0) req.header("Range", "bytes=$have-")
            client.newCall(req.build()).execute().use { resp ->
                // 416: part가 통째로 틀림 → 0부터 한 번만 재시도
                if (resp.code == 416) {
                    // A 416 on a fresh request throws. Otherwise the part is discarded, and the
                    // next pass starts at 0, where a second 416 throws.
                    if (have <= 0) throw NasException(416, "range")
                    part.delete(); onBytes(-have); have = 0L; return@use
                }
                if (resp.code == 401 || resp.code == 403) throw NasException(resp.code, "auth")
                if (!resp.isSuccessful) throw NasException(resp.code, "http_${resp.code}")

                // A 206 counts as a resume only when a Range was sent.
                val ranged = resp.code == 206 && have > 0
                // Example: have=300 and the server sends a full 200. onBytes(-300) is called, and
                // the new chunks are counted from 0.
                if (!ranged && have > 0) { onBytes(-have); have = 0L }  // 서버가 Range를 무시 → 통째 재시작

                val body = resp.body ?: throw IOException("empty body")
                RandomAccessFile(part, "rw").use { raf ->
                    if (ranged) raf.seek(have) else raf.setLength(0)
                    val buf = ByteArray(256 * 1024)   // 256 KiB
                    var read: Int
                    body.byteStream().use { inp ->
                        while (inp.read(buf).also { read = it } >= 0) {
                            raf.write(buf, 0, read)
                            have += read
                            onBytes(read.toLong())
                        }
                    }
                    // On a short stream, the received bytes stay in the part, so the next call
                    // resumes from there.
                    if (expected > 0 && have != expected) throw IOException("incomplete")
                    // Sets the file length to exactly the bytes counted.
                    raf.setLength(have)
                }
                // The while repeats only after the 416 reset, which returns from use without
                // reaching this line.
                return  // 한 번의 응답으로 끝까지 받았다
            }
        }
    }

    companion object {
        /** 스캔 폭주 가드 */
        const val MAX_ENTRIES = 5000
        /**
         * Limit on the number of relative path segments in both walks.
         */
        const val MAX_DEPTH = 12
        val COVERS = listOf("cover.jpg", "cover.jpeg", "cover.png", "")

        /**
         * The requested properties are the ones parse handles: resourcetype, size, last-modified
         * and etag.
         */
        const val PROPFIND_BODY =
            """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop>""" +
            "<d:resourcetype/>" +
            "<d:getcontentlength/><d:getlastmodified/><d:getetag/>" +
            "</d:prop></d:propfind>"
    }
}
