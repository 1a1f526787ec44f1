/*
 * Adapts vm.selectRomFolder into a () -> Unit that passes the folder of the platform given at
 * construction.
 */
package net.lorledor.portinglauncher

internal class SelectRomFolderAction(
    private val vm: MainViewModel,
    private val platform: RomPlatform,
): (()-> Unit){
    override fun invoke() {
        vm.selectRomFolder(platform.folder)
    }

}
