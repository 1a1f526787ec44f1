package net.lorledor.portinglauncher

/**
 * Click handler that only forwards to vm.refreshMe() and keeps no state.
 */
internal class RefreshMeAction(
    private val vm: MainViewModel,
): (()-> Unit){
    override fun invoke() {
        vm.refreshMe()

    }

}
