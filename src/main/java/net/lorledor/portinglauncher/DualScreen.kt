package net.lorledor.portinglauncher

/** 패키지 이름이 ".duo" 로 끝나는(대소문자 무시) 게임은 듀얼스크린 게임. */
object DualScreen {
    /**
     * The dot is required: "x.DUO" matches, "xduo" does not.
     */
    fun isDuoGame(g: Game): Boolean = g.packageName.endsWith(".duo", ignoreCase = true)
}
