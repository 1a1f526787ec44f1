/*
 * Signs an approved member in through the login form against the Stubs backend and expects the
 * catalogue to list all three games.
 */
package net.lorledor.portinglauncher

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class StubSignInTest : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()

    @Test
    fun approvedMemberSignsInAndSeesTheCatalogue() {
        launch()
        waitText("로그인")
        type("아이디", "tester")
        type("비밀번호", "password123")
        click("로그인")
        waitText("Alpha One")
        assertTrue(has("Beta One") && has("Gamma Files"))
    }
}
