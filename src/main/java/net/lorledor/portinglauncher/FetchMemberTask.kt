package net.lorledor.portinglauncher

/**
 * [Api.me] 로 현재 회원 정보를 조회합니다.
 */
internal class FetchMemberTask(
    private val model: MainViewModel,
) {
    /**
     * Failures from me() propagate to the caller; nothing is caught here.
     */
    suspend fun execute(): Member = model.api.me()
}
