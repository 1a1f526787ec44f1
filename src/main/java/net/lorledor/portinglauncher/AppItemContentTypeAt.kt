/*
 * Turns a per-app content-type function into one looked up by list index.
 */
package net.lorledor.portinglauncher

class AppItemContentTypeAt(
    private val contentType: Function1<KitApp, Any?>,
    private val items: List<KitApp>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
