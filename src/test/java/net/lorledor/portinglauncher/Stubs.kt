package net.lorledor.portinglauncher

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * JUnit rule that runs stubs/backend.py (REST backend stand-in + rclone WebDAV NAS) around a test
 * and points the app at it through the `launcher.api` / `launcher.portal` system properties.
 */
class Stubs : ExternalResource() {
    private val root = File(System.getProperty("user.dir"))
    private val port = freePort()
    private val nasPort = freePort()
    val base = "http://127.0.0.1:$port"
    val work: File = Files.createTempDirectory("stubs").toFile()
    private var proc: Process? = null

    override fun before() {
        val p = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port", "--nas-port", "$nasPort", "--work", work.path)
            .directory(root).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        proc = p
        val out = p.inputStream.bufferedReader()
        val ready = CompletableFuture.supplyAsync { generateSequence { out.readLine() }.any { it == "READY" } }
        val ok = try { ready.get(20, TimeUnit.SECONDS) } catch (e: Exception) { false }
        if (!ok) { after(); throw IllegalStateException("stubs/backend.py did not become READY") }
        System.setProperty("launcher.api", base)
        System.setProperty("launcher.portal", "$base/portal")
    }

    override fun after() {
        proc?.let { p ->
            val kids = p.descendants().toList()
            p.destroy() // SIGTERM: the backend stops rclone itself
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
            kids.filter { it.isAlive }.forEach { it.destroyForcibly() }
        }
        proc = null
        System.clearProperty("launcher.api")
        System.clearProperty("launcher.portal")
        work.deleteRecursively()
    }

    /** Marks a member approved (admin endpoint of the stand-in). */
    fun approve(username: String) {
        http("POST", "/admin/approve", JSONObject().put("username", username).toString())
    }

    /** A fresh session token for a member, as the app's login gets it. */
    fun token(username: String, password: String = "password123"): String =
        JSONObject(http("POST", "/api/login", JSONObject().put("username", username).put("password", password).toString()))
            .getString("token")

    /** Every stored report.json, oldest first. */
    fun reports(): JSONArray = JSONArray(http("GET", "/admin/reports", null))

    /** Builds a real APK (e.g. to publish a newer build into [work]/nas or [work]/files). */
    fun apk(out: File, pkg: String, vc: Int, name: String) {
        val p = ProcessBuilder("python3", "stubs/backend.py", "apk", out.absolutePath, pkg, "$vc", name)
            .directory(root).inheritIO().start()
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "apk build failed: $out" }
    }

    private fun http(method: String, path: String, body: String?): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            check(code < 400) { "$method $path -> $code $text" }
            return text
        } finally {
            c.disconnect()
        }
    }

    private companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
