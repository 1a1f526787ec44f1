/*
 * Persists launcher state in a private SharedPreferences file named "launcher". It holds the login
 * token, notification flags, per-key ROM folder mtimes, BIOS folders, view options and two
 * raw-string caches. Install records for every game share one JSON object under "installs", keyed
 * by "slug|slot", so putRecord must read, merge and rewrite that whole object. NAS records and NAS
 * file maps are stored as one JSON string per slug. Each setter writes through the KTX edit block,
 * which applies the change asynchronously by default.
 */
package net.lorledor.portinglauncher

import android.content.Context
import androidx.core.content.edit

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/** 로그인 토큰 + 게임별 설치 기록 + 최신 버전 알림 영속 저장. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, so the getter then returns null rather than an empty string.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit { if (v == null) remove("token") else putString("token", v) }

    // 알림 on/off — 기본 true.
    var notifyEnabled: Boolean
        get() = sp.getBoolean("notify", true)
        set(v) = sp.edit { putBoolean("notify", v) }

    // 알림 동의를 이미 물어봤는지.
    var notifyAsked: Boolean
        get() = sp.getBoolean("notifyAsked", false)
        set(v) = sp.edit { putBoolean("notifyAsked", v) }

    // 항목별로 마지막으로 알림을 보낸 값.
    fun notified(key: String): String? = sp.getString("notified|$key", null)
    /**
     * Stored under the "notified|" prefix, so key "x" becomes "notified|x" and cannot clash with
     * the other prefixed entries.
     */
    fun putNotified(key: String, value: String) =
        sp.edit { putString("notified|$key", value) }

    // 마지막으로 확인한 버전 코드 (기본 0).
    var lastSeenVersion: Int
        get() = sp.getInt("lastSeenVersion", 0)
        set(v) = sp.edit { putInt("lastSeenVersion", v) }

    // 항목별로 저장해 둔 ROM 폴더 mtime (없으면 -1).
    fun romFolderMtime(key: String): Long = sp.getLong("rom|$key", -1L)
    /**
     * Pairs with romFolderMtime, where -1 marks a key that was never stored or has been removed.
     */
    fun putRomFolder(key: String, mtime: Long) =
        sp.edit { putLong("rom|$key", mtime) }

    // 시스템별로 사용자가 지정한 BIOS 폴더 — 비어 있으면 지움.
    fun biosDir(system: String): String? = sp.getString("biosDir|$system", null)
    fun putBiosDir(system: String, dir: String?) = sp.edit {
        // A null, empty or whitespace-only dir removes the entry, so biosDir returns null
        // afterwards.
        if (dir.isNullOrBlank()) remove("biosDir|$system") else putString("biosDir|$system", dir)
    }

    fun removeRomFolder(key: String) = sp.edit { remove("rom|$key") }

    // 프론트 — 기본 'esde'. 구 설정키(romFolderStyle=code→none)
    // 하위호환.
    var frontend: String
        get() = sp.getString("frontend", null)
            ?: if (sp.getString("romFolderStyle", null) == "code") "none" else "esde"
        set(v) = sp.edit { putString("frontend", v) }

    /**
     * Builds the inner key of the "installs" object; for example, slug "a" and slot "b" give
     * "a|b".
     */
    private fun key(slug: String, slot: String) = "$slug|$slot"

    fun record(slug: String, slot: String): InstallRecord? {
        // If no installs object has been stored yet, no game has a record.
        val raw = sp.getString("installs", null) ?: return null
        // Unparseable stored JSON and a missing slug|slot entry both yield null instead of
        // throwing.
        val o = try {
            JSONObject(raw).optJSONObject(key(slug, slot))
        } catch (e: Exception) { null } ?: return null
        // The opt getters fill missing fields with "" or 0 rather than failing.
        return InstallRecord(o.optString("pkg"), o.optLong("vc"), o.optString("fileId"))
    }

    @Throws(JSONException::class)
    fun putRecord(slug: String, slot: String, r: InstallRecord) {
        // Read-modify-write of the shared object: stored JSON that fails to parse is replaced by
        // an empty object, so only this record survives.
        val all = try {
            JSONObject(sp.getString("installs", null) ?: "{}")
        } catch (e: Exception) { JSONObject() }
        all.put(
            key(slug, slot),
            JSONObject().put("pkg", r.packageName).put("vc", r.versionCode).put("fileId", r.fileId),
        )
        // Writes back the whole merged object, which keeps the records under other slug|slot keys.
        sp.edit { putString("installs", all.toString()) }
    }

    // NAS 연동 기록 — 게임별로 JSON 하나로 묶어 저장.
    fun nasRecord(slug: String): NasRecord? {
        // Each slug has its own "nas|" entry, unlike the single shared installs object.
        val raw = sp.getString("nas|$slug", null) ?: return null
        return try {
            val o = JSONObject(raw)
            // Missing fields default to "" or 0; only a malformed JSON string returns null.
            NasRecord(o.optString("pkg"), o.optLong("vc"), o.optString("apk"),
                o.optLong("apkMtime"), o.optLong("apkSize"), o.optString("fp"))
        } catch (e: Exception) {
            null
        }
    }

    fun putNasRecord(slug: String, r: NasRecord) {
        // These field names must match the ones read in nasRecord.
        val o = JSONObject().put("pkg", r.packageName).put("vc", r.versionCode)
            .put("apk", r.apkHref).put("apkMtime", r.apkMtime).put("apkSize", r.apkSize)
            .put("fp", r.dataFingerprint)
        sp.edit { putString("nas|$slug", o.toString()) }
    }

    // 게임별 NAS 파일 목록(키 → 값).
    fun nasFiles(slug: String): Map<String, String> {
        // Always returns a map, which is empty when nothing is stored or parsing fails.
        val m = HashMap<String, String>()
        try {
            val raw = sp.getString("nasfiles|$slug", null) ?: return m
            val o = JSONObject(raw)
            for (k in o.keys()) m[k] = o.optString(k)
        } catch (e: Exception) {}
        return m
    }

    fun putNasFiles(slug: String, map: Map<String, String>) {
        // Replaces the whole stored map for the slug, so keys absent from map are dropped.
        sp.edit { putString("nasfiles|$slug", JSONObject(map).toString()) }
    }

    // 게임 목록 캐시.
    var gamesCache: String?
        get() = sp.getString("gamesCache", null)
        set(v) = sp.edit { if (v == null) remove("gamesCache") else putString("gamesCache", v) }

    // 멤버 목록 캐시.
    var memberCache: String?
        get() = sp.getString("memberCache", null)
        set(v) = sp.edit { if (v == null) remove("memberCache") else putString("memberCache", v) }

    // 게임 목록 보기 방식 — 기본 true.
    var tileView: Boolean
        get() = sp.getBoolean("tileView", true)
        set(v) = sp.edit { putBoolean("tileView", v) }

    // 목록 정렬 — 기본 'new'.
    var sortMode: String
        get() = sp.getString("sortMode", "new") ?: "new"
        set(v) = sp.edit { putString("sortMode", v) }

    // 시리즈 묶기 — 기본 off.
    var groupSeries: Boolean
        get() = sp.getBoolean("groupSeries", false)
        set(v) = sp.edit { putBoolean("groupSeries", v) }
}
