/*
 * Wraps the view model's launcher download request as a no-argument callback.
 */
package net.lorledor.portinglauncher

internal class LauncherUpdateDownloadAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.downloadLauncher()
    }
}
