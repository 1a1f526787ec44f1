/*
 * Decides whether a stored NAS record is behind a fresh scan, and handles the Android side of
 * update checks. It schedules a periodic WorkManager job under one unique name, posts one
 * notification per update, and keeps one fixed-id summary notification whose number feeds launcher
 * badges. needsUpdate and updateKey read the same scan fields (apk mtime, apk size, fingerprint).
 * Both notification methods create their channel on first use. They return quietly when
 * notification permission is missing on Android 13 or later.
 */
package net.lorledor.portinglauncher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * NAS 레코드의 apk/data 좌표(NasRecord.apkHref/apkMtime/apkSize/
 * dataFingerprint)와 스캔 결과를 비교해 새 릴리스를 판정하고,
 * 주기 확인과 업데이트 알림을 관리한다.
 */
object UpdateCheck {

    private const val CHANNEL = "updates"
    private const val BADGE_CHANNEL = "badge"
    /**
     * Serves as both the badge notification id and its PendingIntent request code. A notify call
     * with id 3 would replace the badge.
     */
    private const val BADGE_ID = 3
    /**
     * Unique work name shared by scheduling and cancelling, so apply(false) removes exactly the
     * job that apply(true) created.
     */
    private const val WORK = "update-check"

    /** 새 릴리스 여부. installed = 설치된 versionCode 또는 null */
    fun needsUpdate(rec: NasRecord, sc: NasScan, installed: Long?): Boolean {
        if (installed == null) return false          // 미설치면 업데이트 대상 아님
        // The version check applies only when the record carries a positive versionCode. For
        // example, installed 5 against record 7 gives true.
        if (rec.versionCode > 0L && installed < rec.versionCode) return true
        // A blank fingerprint ends the check here, so apk and data changes are never compared for
        // such records.
        if (rec.dataFingerprint.isBlank()) return false
        // Skipped when the scan found no apk. Otherwise a difference in path, mtime or size alone
        // is enough.
        sc.apk?.let { a ->
            if (rec.apkHref != a.rel || rec.apkMtime != a.mtime || rec.apkSize != a.size) return true
        }
        // Fingerprints are compared only when the scan found data files, so an empty data scan
        // never flags an update.
        if (sc.dataFiles.isNotEmpty() && rec.dataFingerprint != sc.fingerprint) return true
        return false
    }

    /** 업데이트 지문키 (apk mtime|apk size|데이터 지문). */
    fun updateKey(sc: NasScan): String =
        "${sc.apk?.mtime ?: 0L}|${sc.apk?.size ?: 0L}|${sc.fingerprint}"

    /** 주기 확인 예약/취소 (6시간 주기, 네트워크 필요). */
    fun apply(ctx: Context, enabled: Boolean) {
        val wm = WorkManager.getInstance(ctx)
        // Disabling cancels and returns before any request is built.
        if (!enabled) { wm.cancelUniqueWork(WORK); return }
        // Runs every 6 hours, and only while a network connection is available.
        val req = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-scheduled job and its timing untouched when apply(true) is called
        // again.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** 런처 아이콘 배지 — 업데이트 개수를 고정 ID 알림 1개로 표시/갱신한다.
     *  count가 0이면 이 알림을 취소해 배지 숫자가 사라진다. */
    fun syncBadge(ctx: Context, count: Int) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Cancelling happens before the permission check, so the badge can be cleared even without
        // permission. Negative counts return without touching the existing notification.
        if (count <= 0) { if (count == 0) nm.cancel(BADGE_ID); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        // The channel is created once with badges enabled and low importance, so updates to the
        // count stay quiet.
        if (nm.getNotificationChannel(BADGE_CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(BADGE_CHANNEL, "업데이트 배지",
                NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(true) })
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent across repeated
        // syncs.
        val pi = PendingIntent.getActivity(ctx, BADGE_ID,
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // setOnlyAlertOnce keeps re-posts with a new count from alerting again. Auto-cancel is
        // off, so tapping leaves the badge in place.
        val n: Notification = NotificationCompat.Builder(ctx, BADGE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle("업데이트 ${count}개")
            .setContentText("런처를 열어 업데이트하세요.")
            .setNumber(count)             // 일부 런처의 숫자 배지
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .setAutoCancel(false).build()
        try {
            // Posting uses the same BADGE_ID each time, which replaces the earlier badge
            // notification instead of adding one. A SecurityException is ignored.
            NotificationManagerCompat.from(ctx).notify(BADGE_ID, n)
        } catch (_: SecurityException) {}
    }

    /** 업데이트 알림 1건을 게시한다. */
    fun notify(ctx: Context, id: Int, title: String, text: String) {
        // The permission check comes before any channel or intent work, so nothing is created when
        // posting is not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "업데이트 알림", NotificationManager.IMPORTANCE_DEFAULT))
        // Using the caller's id as the request code gives each notification its own PendingIntent.
        // Reusing an id replaces both the intent and the notification.
        val pi = PendingIntent.getActivity(ctx, id,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // BigTextStyle lets long text expand instead of being cut to one line. Auto-cancel removes
        // the notification once it is tapped.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).build()
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }
}
