package net.lorledor.portinglauncher

/**
 * 화면 라우팅 상태.
 *  Boot    = 시작 화면
 *  Login   = 로그인
 *  Signup  = 회원가입
 *  Pending = 승인 대기
 *  List    = 게임 목록
 *  Detail  = 상세
 */
sealed interface Screen {
    data object Boot : Screen
    data object Login : Screen
    data object Signup : Screen
    data object Pending : Screen
    data object List : Screen
    /**
     * Detail carries the slug, so each game's detail screen is a separate value. The other screens
     * are singletons.
     */
    data class Detail(val slug: String) : Screen
}
