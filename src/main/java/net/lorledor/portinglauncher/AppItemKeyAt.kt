/*
 * Turns a per-app key function into one looked up by index.
 */
package net.lorledor.portinglauncher

class AppItemKeyAt(
    private val key: Function1<KitApp, Any>,
    private val items: List<KitApp>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
