package net.lorledor.portinglauncher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [dav] 로 [slug] 항목의 NAS 폴더를 스캔하고, 결과로 [MainViewModel.nasStates] 를 채웁니다.
 */
internal class ScanNasTask(
    private val dav: Dav,
    private val model: MainViewModel,
    private val slug: String,
) {
    suspend fun execute() {
        try {
            // The scan runs on the IO dispatcher; the state writes below resume on the caller's
            // context.
            val scan = withContext(Dispatchers.IO) { scanNasScan(model, dav, slug) }
            // 스캔 중 NAS 설정이 끊기거나 바뀌었으면(dav 교체) 결과를 폐기 — 잘못된 NAS 상태 방지.
            if (dav === model.dav) {
                // A null result and an empty scan both record None.
                model.nasStates[slug] =
                    if (scan != null && !scan.isEmpty) NasState.Found(scan) else NasState.None
            }
        } catch (e: Exception) {
            // 같은 dav 에서 이미 Found 가 채워졌으면 실패로 덮어쓰지 않음.
            if (dav === model.dav && model.nasStates[slug] !is NasState.Found) {
                model.nasStates[slug] = NasState.Failed(model.nasMessage(e))
            }
        }
    }
}
