/*
 * Starting with no stored token shows the login screen, and submitting empty fields shows an
 * error.
 */
package net.lorledor.portinglauncher

import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun noTokenShowsLoginAndEmptyFieldsAreRefused() {
        launch()
        waitText("로그인")
        click("로그인")
        waitText("아이디와 비밀번호를 입력해 주세요")
    }
}
