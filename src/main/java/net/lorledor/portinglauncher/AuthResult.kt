/*
 * Pairs the session token with the signed-in member, as built from signup and login replies.
 */
package net.lorledor.portinglauncher

data class AuthResult(val token: String, val member: Member)
