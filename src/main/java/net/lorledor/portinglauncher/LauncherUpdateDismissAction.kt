/*
 * Wraps the view model's launcher-update dismissal as a no-argument callback.
 */
package net.lorledor.portinglauncher

internal class LauncherUpdateDismissAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissLauncherUpdate()
    }
}
