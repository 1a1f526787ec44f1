/*
 * Turns an index into a content type by handing the pair at that index to the supplied function.
 */
package net.lorledor.portinglauncher

class RomsPairsContentType(
    private val contentType: (Pair<RomPlatform, RomGame>) -> Any?,
    private val items: List<Pair<RomPlatform, RomGame>>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        val pair = items[index]
        return contentType(pair)
    }
}
