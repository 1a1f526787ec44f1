/*
 * Maps a list index to the key of the item at that index.
 */
package net.lorledor.portinglauncher

internal class RomsKeyAt<T>(
    private val key : (T) -> Any,
    private val items: List<T>,
): ((Int) -> Any){
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }

}
