package net.lorledor.portinglauncher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

/**
 * 설치 이벤트 상태. [tick] 을 구독하는 쪽은 값이 바뀔 때마다 다시 계산된다.
 */
object InstallEvents {
    /** 설치 변경 카운터 — snapshot state 라 읽는 scope 가 알아서 재실행된다 */
    var tick by mutableIntStateOf(0)

    /** 지금 설치 중인 항목 키 */
    val active = mutableStateListOf<String>()

    /**
     * A compile-time constant rather than snapshot state, so reading it triggers no recomposition.
     */
    const val LAUNCHER = "launcher"
}
