/*
 * Writes scanned game lists out in the metadata and cover layout of one of three frontends: ES-DE
 * gamelist.xml files, Pegasus metadata.pegasus.txt files, or RetroArch .lpl playlists with boxart
 * thumbnails. run walks the platforms in order, hands each one to its frontend's writer, and
 * collects counts, saved paths and notes in one ExportReport that all writers share. Each writer
 * passes an item's cover through saveCover, which keeps an image already on disk and otherwise
 * fetches, sniffs and, where needed, re-encodes it to PNG. The XML and playlist writers merge into
 * existing files and replace them through a temporary file, while the Pegasus writer only
 * overwrites a file whose first line is its own marker.
 */
package net.lorledor.portinglauncher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * 내보내기: 잡은 스캔 목록을 선택한 프론트엔드의 '메타데이터 + 표지' 파일 형식으로
 * 만들어 둔다(직접 만든 표지는 덮어쓰지 않음).
 */
object GamelistExport {
    /**
     * Exports every platform for one frontend and returns the shared report. onProgress gets one
     * call per item, counted across all platforms, so a caller can drive a single progress bar.
     */
    fun run(
        frontend: Frontend,
        sdcard: File,
        platforms: List<ExportPlatform>,
        withCovers: Boolean,
        fetch: (String) -> ByteArray?,
        onProgress: (done: Int, total: Int, title: String) -> Unit,
    ): ExportReport {
        val report = ExportReport()
        // Progress total covers all platforms together: for example, platforms with 3 and 5 items
        // give 8, and the ticks report 1 through 8.
        val total = platforms.sumOf { it.items.size }
        var done = 0
        // Pre-increment, so the first item reports done = 1 rather than 0.
        fun tick(title: String) { onProgress(++done, total, title) }
        // Keeps the caller's function before the name fetch is shadowed below, so the wrapper
        // calls the original and not itself.
        val fetcher = fetch
        // 받기 실패는 표지 없음으로 친다
        val fetch: (String) -> ByteArray? = { url ->
            try {
                fetcher(url)
            } catch (e: Exception) {
                null
            }
        }
        // The RetroArch folder is looked up once, before the loop, because every platform writes
        // under the same root.
        val root = if (frontend == Frontend.RetroArch) retroArchRoot(sdcard) else null
        // Without a RetroArch folder nothing can be written, so the report returns with only this
        // note and no progress ticks.
        if (frontend == Frontend.RetroArch && root == null) {
            report.notes += "RetroArch 폴더를 찾지 못했어요(RetroArch, Android/data/com.retroarch/files). RetroArch 를 한 번 실행한 뒤 다시 해 보세요"
            return report
        }
        for (platform in platforms) {
            // Each platform gets its own try, so an error such as an unparsable gamelist or a
            // write failure becomes a note and the later platforms still run.
            try {
                when (frontend) {
                    Frontend.EsDe -> esde(File(sdcard, "ES-DE"), platform, withCovers, fetch, report, ::tick)
                    Frontend.Pegasus -> pegasus(platform, withCovers, fetch, report, ::tick)
                    // root cannot be null here: the RetroArch case with a null root has already
                    // returned above.
                    Frontend.RetroArch -> retroArch(root!!, platform, withCovers, fetch, report, ::tick)
                }
            } catch (e: Exception) {
                report.notes += "${platform.name}: 실패했어요 (${e.message ?: e.javaClass.simpleName})"
            }
        }
        return report
    }

    /** RetroArch 의 설정 루트 — 후보 중 처음으로 있는 폴더. */
    fun retroArchRoot(sdcard: File): File? = listOf(
        File(sdcard, "RetroArch"),
        File(sdcard, "Android/data/com.retroarch/files"),
        File(sdcard, "Android/data/com.retroarch.aarch64/files"),
    ).firstOrNull { it.isDirectory }

    // ── ES-DE ─────────────────────────────────────────────────────────

    /**
     * gamelist.xml 을 읽어 path 가 없는 항목은 덧붙이고, 이미 있는 항목은 이름만 맞춘다.
     */
    private fun esde(
        root: File,
        p: ExportPlatform,
        withArt: Boolean,
        fetch: (String) -> ByteArray?,
        report: ExportReport,
        tick: (String) -> Unit,
    ) {
        // A null system code means the platform has no ES-DE folder name, so it is skipped without
        // touching any file.
        val code = RomNames.esde(p.code)
        if (code == null) {
            report.notes += "${p.name}: ES-DE 에 없는 기종이라 건너뛰었어요"
            return
        }
        val gamelist = File(root, "gamelists/$code/gamelist.xml")
        gamelist.parentFile!!.mkdirs()
        val builder = DocumentBuilderFactory.newInstance().apply {
            // 외부 엔티티·DTD 를 불러오지 않는다(지원하지 않는 파서는 그냥 넘어간다)
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }.newDocumentBuilder()
        // An existing gamelist is parsed and merged into; otherwise an empty document is built,
        // and its missing root is created on the next line.
        val doc = if (gamelist.isFile) builder.parse(gamelist) else builder.newDocument()
        val existing = doc.documentElement ?: doc.createElement("gameList").also {
            doc.appendChild(it)
        }
        // A file whose root is some other element is refused; the exception reaches run, which
        // records it as a failed platform.
        if (existing.tagName != "gameList") throw IOException("gamelist.xml 형식이 아니에요")
        existing.stripBlankText() // 기존 줄바꿈을 털고 다시 들여써 쓴다
        // Maps each existing game's trimmed path text to its element; if two games share a path,
        // the later one wins.
        val byPath = HashMap<String, org.w3c.dom.Element>()
        val games = existing.getElementsByTagName("game")
        for (i in 0 until games.length) {
            val g = games.item(i) as org.w3c.dom.Element
            (g.getElementsByTagName("path").item(0)?.textContent)?.trim()?.let { byPath[it] = g }
        }
        var added = 0
        var fixed = 0
        for (item in p.items) {
            // ES-DE paths are relative to the system's ROM folder, so each item is matched by its
            // bare file name, e.g. ./Game.zip.
            val path = "./${item.file.name}"
            val current = byPath[path]
            if (current != null) {
                // A matched game with no name element gets an empty one, which then differs from
                // the title and is counted as fixed.
                val nameEl = current.getElementsByTagName("name").item(0) as? org.w3c.dom.Element
                    ?: doc.createElement("name").also(current::appendChild)
                if (nameEl.textContent != item.title) {
                    nameEl.textContent = item.title // 이름이 다르면 고친다
                    fixed++
                }
            } else {
                val g = doc.createElement("game")
                val pathEl = doc.createElement("path")
                pathEl.textContent = path
                g.appendChild(pathEl)
                val nameEl = doc.createElement("name")
                nameEl.textContent = item.title
                g.appendChild(nameEl)
                existing.appendChild(g)
                added++
            }
            report.games++
            if (withArt && item.coverUrl.isNotBlank()) {
                val name = baseName(item)
                // ES-DE covers go into downloaded_media/<code>/covers and are named after the
                // ROM's base name, so an existing file of that name is kept.
                val saved = saveCover(item.coverUrl, File(root, "downloaded_media/$code/covers"), name, false, fetch)
                // Only newly downloaded covers are counted; covers already on disk return false in
                // the pair's second value.
                if (saved != null && saved.second) report.covers++
            }
            tick(item.title)
        }
        writeXml(doc, gamelist)
        report.saved += "${gamelist.path} (새로 ${added}개, 이름 갱신 ${fixed}개)"
        if (withArt) report.saved += File(root, "downloaded_media/$code/covers").path + " (표지)"
    }

    /** 빈 텍스트 노드 제거 — 들여쓰기를 다시 박기 위해(주석 노드는 살린다). */
    private fun org.w3c.dom.Node.stripBlankText() {
        // The next sibling is read before removal, because a removed node no longer points to its
        // old sibling.
        var c = firstChild
        while (c != null) {
            val next = c.nextSibling
            // Only whitespace-only text nodes are dropped; other nodes, comments included, are
            // kept and their children are walked the same way.
            if (c.nodeType == org.w3c.dom.Node.TEXT_NODE && c.textContent.isNullOrBlank()) {
                removeChild(c)
            } else {
                c.stripBlankText()
            }
            c = next
        }
    }

    /**
     * Writes the document indented by two spaces in UTF-8 to a temporary file first, so a failed
     * transform leaves the old gamelist in place.
     */
    private fun writeXml(doc: org.w3c.dom.Document, dest: File) {
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        val transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes")
            setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }
        FileOutputStream(tmp).use {
            transformer.transform(
                javax.xml.transform.dom.DOMSource(doc),
                javax.xml.transform.stream.StreamResult(it),
            )
        }
        // The old file is deleted first so the rename does not have to replace it; if the rename
        // still fails, the temp file is copied over and then removed.
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
    }

    // ── Pegasus ───────────────────────────────────────────────────────

    /**
     * metadata.pegasus.txt 를 새로 쓴다(이 앱이 만든 파일이 아니면 건너뜀 — 직접 만든 파일은
     * 덮어쓰지 않는다).
     */
    private fun pegasus(
        p: ExportPlatform,
        withArt: Boolean,
        fetch: (String) -> ByteArray?,
        report: ExportReport,
        tick: (String) -> Unit,
    ) {
        // Marker written as the first line of every file this exporter makes; later runs compare
        // against it to tell their own files from hand-made ones.
        val mine = "# 똘츄런처가 만든 파일"
        val meta = File(p.dir, "metadata.pegasus.txt")
        if (meta.isFile) {
            // A read error is treated like a foreign first line, so the file is left alone.
            val first = try {
                meta.inputStream().bufferedReader().useLines { it.firstOrNull() }
            } catch (e: Exception) {
                null
            }
            if (first?.trim() != mine) {
                report.notes += "${p.name}: ${meta.path} 가 이미 있어서 건너뛰었어요(직접 만든 파일은 덮어쓰지 않아요)"
                // A skipped platform still ticks once per item, so the progress count still
                // reaches the total.
                p.items.forEach { tick(it.title) }
                return
            }
        }
        val esde = RomNames.esde(p.code)
        val core = RomNames.core(p.code)
        // The file is rebuilt from scratch on each run, starting with the marker and the
        // collection name.
        val sb = StringBuilder("$mine\ncollection: ${p.name.oneLine()}\n")
        if (esde != null) sb.append("shortname: $esde\n")
        sb.append("files:\n")
        // Each file is listed on its own line indented by two spaces.
        p.items.forEach { sb.append("  ").append(it.file.name).append('\n') }
        // The launch line is added only when a core name is known; {file.path} is written
        // literally as a placeholder in the text.
        if (core != null) sb.append(
            "launch: am start --user 0 -n com.retroarch/.browser.retroactivity.RetroActivityFuture " +
                "-e ROM \"{file.path}\" -e LIBRETRO /data/data/com.retroarch/cores/" +
                "${core}_libretro_android.so -e CONFIGFILE " +
                "/storage/emulated/0/Android/data/com.retroarch/files/retroarch.cfg " +
                "--activity-clear-task --activity-clear-top --activity-no-history\n",
        )
        for (item in p.items) {
            // Titles pass through oneLine so a line break inside a title cannot spill into the
            // next key: value line.
            sb.append("\ngame: ").append(item.title.oneLine()).append("\nfile: ")
                .append(item.file.name).append('\n')
            if (withArt && item.coverUrl.isNotBlank()) {
                val name = baseName(item)
                // Pegasus covers go to media/<base name>/boxFront.<ext> inside the platform
                // folder.
                val saved = saveCover(
                    item.coverUrl, File(p.dir, "media/$name"), "boxFront", false, fetch,
                )
                // The asset line is written for both new and existing covers, using whichever
                // extension saveCover reports, e.g. boxFront.jpeg for an existing .jpeg file.
                if (saved != null) {
                    sb.append("assets.box_front: media/").append(name).append("/boxFront.")
                        .append(saved.first).append('\n')
                    if (saved.second) report.covers++
                }
            }
            report.games++
            tick(item.title)
        }
        meta.writeText(sb.toString(), Charsets.UTF_8)
        report.saved += "${meta.path} (${p.items.size}개)"
        if (core == null) {
            report.notes += "${p.name}: 알맞은 RetroArch 코어를 몰라서 실행 명령(launch)은 넣지 않았어요"
        }
    }

    /**
     * Turns CR and LF into spaces and trims, e.g. "A\nB " becomes "A B".
     */
    private fun String.oneLine() = replace('\n', ' ').replace('\r', ' ').trim()

    // ── RetroArch ─────────────────────────────────────────────────────

    /**
     * 재생목록(.lpl)에 path 가 없는 항목만 덧붙인다. 표지는
     * thumbnails/<시스템명>/Named_Boxarts/<이름>.png 에 두고, 이미 있는 표지는 덮어쓰지 않는다.
     */
    private fun retroArch(
        root: File,
        p: ExportPlatform,
        withArt: Boolean,
        fetch: (String) -> ByteArray?,
        report: ExportReport,
        tick: (String) -> Unit,
    ) {
        // A null system name means there is no playlist name to write under, so the platform is
        // skipped.
        val lib = RomNames.libretro(p.code)
        if (lib == null) {
            report.notes += "${p.name}: RetroArch 시스템 이름을 몰라서 건너뛰었어요"
            return
        }
        val lpl = File(root, "playlists/$lib.lpl")
        lpl.parentFile!!.mkdirs()
        // 기존 lpl 은 그대로 읽고, 없으면 기본 머리로 새로 만든다
        val doc = if (lpl.isFile) JSONObject(lpl.readText(Charsets.UTF_8)) else JSONObject()
            .put("version", "1.5")
            .put("default_core_path", "")
            .put("default_core_name", "")
            .put("label_display_mode", 0)
            .put("right_thumbnail_mode", 0)
            .put("left_thumbnail_mode", 0)
            .put("sort_mode", 0)
        // Reuses the playlist's items array, or adds an empty one to a file that lacks it.
        val items = doc.optJSONArray("items") ?: JSONArray().also { doc.put("items", it) }
        val have = HashSet<String>()
        // Collects the paths already in the playlist so that existing entries are never
        // duplicated; entries without a path add an empty string.
        for (i in 0 until items.length()) {
            items.optJSONObject(i)?.optString("path")?.let(have::add)
        }
        var added = 0
        for (item in p.items) {
            // Keyed on absolute path, so a file already in the playlist or repeated in items is
            // added only once. Folder ROMs are left out (noted below).
            if (!item.file.isDirectory && have.add(item.file.absolutePath)) {
                // The new entry gives only path, label and playlist name, and sets core and CRC
                // fields to DETECT.
                items.put(
                    JSONObject()
                        .put("path", item.file.absolutePath)
                        .put("label", item.title)
                        .put("core_path", "DETECT")
                        .put("core_name", "DETECT")
                        .put("crc32", "DETECT")
                        .put("db_name", "$lib.lpl"),
                )
                added++
            }
            report.games++
            if (withArt && item.coverUrl.isNotBlank()) {
                // 표지 이름은 제목 기준 — 파일 이름에 못 쓰는 글자는 _ 로 바꾼다
                val name = item.title.replace(Regex("[&*/:`<>?\\\\|]"), "_")
                // Covers here are always PNG and named after the title with the listed characters
                // turned into _, e.g. "A: B/C" becomes "A_ B_C".
                val saved = saveCover(
                    item.coverUrl, File(root, "thumbnails/$lib/Named_Boxarts"), name, true, fetch,
                )
                if (saved != null && saved.second) report.covers++
            }
            tick(item.title)
        }
        // Written as JSON indented by two spaces through a temporary file, then swapped in the
        // same way as writeXml.
        val tmp = File(lpl.parentFile, lpl.name + ".tmp")
        tmp.writeText(doc.toString(2), Charsets.UTF_8)
        if (lpl.exists()) lpl.delete()
        if (!tmp.renameTo(lpl)) { tmp.copyTo(lpl, overwrite = true); tmp.delete() }
        report.saved += "${lpl.path} (새로 ${added}개)"
        if (withArt) report.saved += File(root, "thumbnails/$lib/Named_Boxarts").path + " (표지)"
        // The note is added whenever the platform has any folder ROM, because those were skipped
        // in the loop.
        if (p.items.any { it.file.isDirectory }) {
            report.notes += "${p.name}: 폴더 롬은 재생목록에 넣을 수 없어요"
        }
    }

    // ── 공통 ──────────────────────────────────────────────────────────

    private fun baseName(it: ExportItem): String =
        if (it.isDir) it.file.name else it.file.nameWithoutExtension

    /**
     * Picks an extension from the leading bytes; each size check keeps the reads inside the array,
     * and an unrecognised header gives null.
     */
    private fun imageExt(b: ByteArray): String? = when {
        b.size > 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "png"
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg"
        b.size > 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
        else -> null
    }

    /** PNG 로 무손실 재인코딩. */
    private fun toPng(b: ByteArray): ByteArray? {
        // Bytes that do not decode to a bitmap give null, which saveCover treats as no cover.
        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) ?: return null
        return try {
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        } finally {
            // The bitmap is recycled in finally, so its pixels are freed even if compress throws.
            bmp.recycle()
        }
    }

    /**
     * 표지를 디스크에 쓴다. 같은 이름의 이미지가 이미 있으면 그대로 둔다 — 직접 넣어 둔
     * 표지가 우선. 반환 = (확장자, 새로 다운받았는지), null = 받을 수 없거나 포맷을 알 수 없음.
     */
    private fun saveCover(
        url: String,
        dir: File,
        name: String,
        pngOnly: Boolean,
        fetch: (String) -> ByteArray?,
    ): Pair<String, Boolean>? {
        // An existing file with this name wins, and nothing is fetched. In PNG-only mode only .png
        // counts, so a .jpg of the same name is ignored there.
        for (ext in if (pngOnly) listOf("png") else listOf("png", "jpg", "jpeg")) {
            if (File(dir, "$name.$ext").isFile) return ext to false
        }
        val bytes = fetch(url) ?: return null
        var ext = imageExt(bytes) ?: return null
        var data = bytes
        // PNG is kept as is, and JPEG is kept unless pngOnly; anything else (WebP), or JPEG in
        // PNG-only mode, is re-encoded to PNG.
        if (ext != "png" && (ext != "jpg" || pngOnly)) {
            data = toPng(bytes) ?: return null
            ext = "png"
        }
        // Creates the folder only now, so a failed fetch leaves no empty folders behind.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        File(dir, "$name.$ext").writeBytes(data)
        return ext to true
    }
}
