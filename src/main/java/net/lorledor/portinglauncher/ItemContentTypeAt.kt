/*
 * Maps a list index to the content type of the item stored there.
 */
package net.lorledor.portinglauncher

class ItemContentTypeAt<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
