/*
 * Adapts vm.gotoSignup into a () -> Unit value that callers can pass around.
 */
package net.lorledor.portinglauncher

internal class GotoSignupAction(
    private val vm: MainViewModel,
): (()-> Unit){
    override fun invoke() {
        vm.gotoSignup()
    }

}
