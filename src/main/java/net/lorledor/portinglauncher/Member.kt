package net.lorledor.portinglauncher

/** 회원 정보. */
data class Member(
    val username: String,
    val name: String,
    val status: String,
    val avatar: String? = null,
)
