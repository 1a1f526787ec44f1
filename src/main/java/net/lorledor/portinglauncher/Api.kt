package net.lorledor.portinglauncher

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
    // Only the leading digits are read: "0.9.1" gives major 0 (beta), "v2.0" gives 2, and "beta-1"
    // has no match, so it returns false.
    val m = Regex("""^[vV]?(\d+)""").find(v.trim()) ?: return false
    // A digit run too long for Int makes toIntOrNull return null, so that version counts as
    // production.
    val major = m.groupValues[1].toIntOrNull() ?: return false
    return major < 1
}
