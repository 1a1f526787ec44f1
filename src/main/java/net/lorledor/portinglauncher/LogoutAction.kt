/*
 * Adapts vm.logout into a () -> Unit value with no other logic.
 */
package net.lorledor.portinglauncher

internal class LogoutAction(
    private val vm: MainViewModel,
): (()-> Unit){
    override fun invoke() {
        vm.logout()
    }

}
