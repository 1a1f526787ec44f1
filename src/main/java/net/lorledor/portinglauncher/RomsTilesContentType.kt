/*
 * Turns an index into a content type by handing the game at that index to the supplied function.
 */
package net.lorledor.portinglauncher

class RomsTilesContentType(
    private val contentType: (RomGame) -> Any?,
    private val items: List<RomGame>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        val game = items[index]
        return contentType(game)
    }
}
