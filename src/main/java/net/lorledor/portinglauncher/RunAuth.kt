package net.lorledor.portinglauncher

/** 인증 요청 하나 돌리기. */
internal fun callAuth(block: () -> AuthResult): AuthResult = block()
