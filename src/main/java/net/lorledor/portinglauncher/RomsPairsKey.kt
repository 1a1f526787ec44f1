/*
 * Maps an index to the key that the supplied function gives for the pair at that index.
 */
package net.lorledor.portinglauncher

class RomsPairsKey(
    private val key: (Pair<RomPlatform, RomGame>) -> Any,
    private val items: List<Pair<RomPlatform, RomGame>>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        val pair = items[index]
        return key(pair)
    }
}
