/*
 * Maps an index to the key that the supplied function gives for the game there.
 */
package net.lorledor.portinglauncher

class RomsTilesKey(
    private val key: (RomGame) -> Any,
    private val items: List<RomGame>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        val game = items[index]
        return key(game)
    }
}
