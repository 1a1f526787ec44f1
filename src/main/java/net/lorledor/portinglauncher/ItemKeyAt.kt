/*
 * Maps a list index to the key of the item stored there.
 */
package net.lorledor.portinglauncher

class ItemKeyAt<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
