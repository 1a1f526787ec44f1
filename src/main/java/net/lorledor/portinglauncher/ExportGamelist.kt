package net.lorledor.portinglauncher

import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 게임 목록 내보내기 — 선택 시 롬을 ES-DE로 옮기고, 결과를 exportReport에 남긴다
suspend fun MainViewModel.runExportGamelist(
    frontend: Frontend, migrate: Boolean, scope: List<RomPlatform>,
    covers: Boolean, api: Api,
) {
    val report = try {
        withContext(Dispatchers.IO) {
            buildExportReport(frontend, migrate, scope, covers, api)
        }
    } catch (e: Exception) {
        // 내보내기 실패 → 앱이 죽지 않고 메시지로 보고
        ExportReport().also {
            it.notes.add("내보내지 못했어요 (${e.message ?: e.javaClass.simpleName})")
        }
    }
    // ES-DE로 옮겼으면 프론트를 전환하고, 아니면 romTick을 올린다
    if (frontend == Frontend.EsDe && migrate) changeFrontend("esde") else romTick++
    exportRunning = false
    exportReport = report
}

private suspend fun MainViewModel.buildExportReport(
    frontend: Frontend, migrate: Boolean, scope: List<RomPlatform>, covers: Boolean, api: Api,
): ExportReport {
    val migrateNotes = mutableListOf<String>()
    // ES-DE로 옮기기로 했으면 롬을 먼저 옮기고, 그 결과를 메모 맨 앞에 둔다
    if (frontend == Frontend.EsDe && migrate) {
        val (moved, skipped) = migrateRoms(scope, true)
        migrateNotes.add("롬 ${moved}개를 ES-DE 폴더로 옮겼어요" +
            if (skipped > 0) " (이미 있거나 옮기지 못한 ${skipped}개는 그대로 뒀어요)" else "")
    }
    // 내보낼 대상을 모은다 — 함께 알릴 메모는 collectNotes에 쌓인다
    val collectNotes = mutableListOf<String>()
    val targets = collectExport(frontend, scope, collectNotes)
    val report = GamelistExport.run(
        frontend, Environment.getExternalStorageDirectory(), targets,
        covers,
        { api.bytes(it) },
        { done, total, name ->
            exportFraction = if (total > 0) done.toFloat() / total else 1f
            exportStatus = "$done/$total · $name"
        },
    )
    // Migration notes go in at index 0 so they come before the notes from GamelistExport; notes
    // from collectExport are appended after.
    report.notes.addAll(0, migrateNotes)
    report.notes.addAll(collectNotes)
    // The no-ROMs notice is skipped when a note already mentions the RetroArch folder, so the two
    // messages don't both appear.
    if (targets.isEmpty() && report.notes.none { it.contains("RetroArch 폴더") }) {
        report.notes.add("내보낼 받은 롬이 없어요")
    }
    return report
}
