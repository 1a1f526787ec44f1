/*
 * Zero-argument callback that calls gotoLogin on the view model it holds.
 */
package net.lorledor.portinglauncher

internal class SignupGotoLogin(private val viewModel: MainViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.gotoLogin()
    }
}
