package net.lorledor.portinglauncher

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/** 패키지 조회, APK 정보 읽기, PackageInstaller 세션 설치, 다운로드 폴더 저장. */
object Installer {
    internal const val EXTRA_SLUG = "slug"

    /** 설치된 버전 코드. 설치돼 있지 않으면 null. */
    fun installedVersion(ctx: Context, pkg: String): Long? = try {
        ctx.packageManager.getPackageInfo(pkg, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) { null }

    fun installedVersionName(ctx: Context, pkg: String): String? = try {
        ctx.packageManager.getPackageInfo(pkg, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) { null }

    /** APK 파일의 (패키지 이름, 버전 코드). 읽지 못하면 null. */
    fun apkInfo(ctx: Context, file: File): Pair<String, Long>? {
        val info = try { ctx.packageManager.getPackageArchiveInfo(file.path, 0) } catch (e: Exception) { null }
        return info?.let { it.packageName to it.longVersionCode }
    }

    /** PackageInstaller 세션으로 설치한다. 결과는 [InstallReceiver] 가 받는다. */
    fun install(ctx: Context, file: File, slug: String?) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = pi.createSession(params)
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            }
            val status = Intent(ctx, InstallReceiver::class.java).putExtra(EXTRA_SLUG, slug)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            s.commit(PendingIntent.getBroadcast(ctx, id, status, flags).intentSender)
        }
    }

    /** 공용 다운로드 폴더에 복사하고, 사람이 읽을 저장 위치를 돌려준다. */
    fun saveToDownloads(ctx: Context, file: File, name: String): String {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ctx.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            },
        ) else null
        if (uri != null) {
            (ctx.contentResolver.openOutputStream(uri) ?: throw IOException("저장하지 못했어요")).use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            return "${Environment.DIRECTORY_DOWNLOADS}/$name"
        }
        // MediaStore 가 없으면(구형 기기) 공용 폴더에 바로 쓴다
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("폴더를 만들지 못했어요")
        val dst = File(dir, name)
        file.copyTo(dst, overwrite = true)
        return dst.path
    }
}

/** 설치 세션 상태: 사용자 확인이 필요하면 확인 화면을 띄우고, 끝나면 진행 표시를 내린다. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        intent.getStringExtra(Installer.EXTRA_SLUG)?.let { InstallEvents.active.remove(it) }
        InstallEvents.tick++
    }
}
