/*
 * Turns a per-item contentType function into a lookup by index over items, as lazy layouts expect.
 */
package net.lorledor.portinglauncher

internal class RomsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
): ((Int) -> Any?){
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }

}
