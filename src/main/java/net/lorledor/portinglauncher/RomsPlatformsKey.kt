/*
 * Maps an index to the key that the supplied function gives for the platform there.
 */
package net.lorledor.portinglauncher

class RomsPlatformsKey(
    private val key: (RomPlatform) -> Any,
    private val items: List<RomPlatform>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        val platform = items[index]
        return key(platform)
    }
}
