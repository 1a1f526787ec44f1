package net.lorledor.portinglauncher

/**
 * "전송" — 리포트를 [Api] 로 전송. 진행률은 [MainViewModel.setReportProgress] 로 반영합니다.
 */
internal class SendReportTask(
    private val model: MainViewModel,
    private val payload: BugReportPayload,
) {
    suspend fun execute() {
        // Each progress value the callback receives goes straight to setReportProgress.
        model.api.sendReport(model.app.contentResolver, payload) { p ->
            model.reportProgress = p
        }
    }
}
