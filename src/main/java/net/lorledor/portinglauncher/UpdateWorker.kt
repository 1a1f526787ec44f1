package net.lorledor.portinglauncher

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 백그라운드 업데이트 확인.
 *  - 알림이 꺼져 있거나 토큰이 없으면 아무것도 하지 않는다.
 *  - 런처 자체 업데이트와, 기기에 깔린 게임의 NAS 업데이트를 확인해 알린다.
 *  - 같은 업데이트는 notified 에 남긴 키로 한 번만 알린다.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val p = Prefs(ctx)
        // 알림 OFF 이거나 토큰이 없으면 조용히 종료.
        if (!p.notifyEnabled || p.token == null) return@withContext Result.success()

        try {
            val api = Api { p.token }

            // 런처 자체 업데이트 알림. 같은 versionCode 는 한 번만 알린다.
            api.launcher()?.let { lv ->
                if (lv.versionCode > 54 &&
                    p.notified("launcher") != lv.versionCode.toString()) {
                    UpdateCheck.notify(ctx, 1,
                        "똘츄런처 ${lv.versionName} 업데이트",
                        "런처를 열면 바로 업데이트할 수 있어요.")
                    p.putNotified("launcher", lv.versionCode.toString())
                }
            }

            val cfg = api.nas() ?: return@withContext Result.success() // NAS 미설정 → 조용히 종료
            val dav = Dav(cfg, api.client)

            val games = api.games()
            var pending = 0
            val newNotice = mutableListOf<String>()

            for (g in games) {
                val local = p.nasRecord(g.slug) ?: continue // 로컬에 깔린 것만
                if (local.packageName.isBlank()) continue
                val installed = Installer.installedVersion(ctx, local.packageName) ?: continue

                val scan = try { dav.scanGame(g) } catch (_: Exception) { null }
                // A failed scan becomes null and skips only this game. upd is false whenever scan
                // is null, so scan!! below cannot throw.
                val upd = scan != null && UpdateCheck.needsUpdate(local, scan, installed)
                if (!upd) continue
                pending++

                // 알림: updateKey 가 바뀌었을 때만 다시 울린다.
                val key = UpdateCheck.updateKey(scan!!)
                // The key is saved as soon as it differs, before the combined notice is posted, so
                // each update joins newNotice only once.
                if (p.notified(g.slug) != key) { p.putNotified(g.slug, key); newNotice += g.title }
            }

            // With pending at 0 the badge is cleared.
            UpdateCheck.syncBadge(ctx, pending) // 아이콘 뱃지 = 업데이트 개수
            // 뱃지는 미확인 전부라 pending 고정이지만, 알림은 "이번에 처음 새로 떠오른 것"만.
            if (newNotice.isNotEmpty()) {
                // Two new games, for example, give "게임 2개에 업데이트가 있어요", with both titles joined by
                // ", " in the body.
                val title = if (newNotice.size == 1) "${newNotice[0]} 업데이트가 있어요"
                else "게임 ${newNotice.size}개에 업데이트가 있어요"
                UpdateCheck.notify(ctx, 2, title,
                    "${newNotice.joinToString(", ")} · 런처에서 업데이트를 눌러 주세요.")
            }
        } catch (_: Exception) {
            // 실패는 조용히 넘기고 success 를 돌려준다.
        }
        // Success even after a caught failure, so WorkManager does not retry this run.
        Result.success()
    }
}
