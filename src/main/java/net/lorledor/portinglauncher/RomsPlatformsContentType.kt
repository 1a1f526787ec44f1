/*
 * Turns an index into a content type by handing the platform at that index to the supplied
 * function.
 */
package net.lorledor.portinglauncher

class RomsPlatformsContentType(
    private val contentType: (RomPlatform) -> Any?,
    private val items: List<RomPlatform>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        val platform = items[index]
        return contentType(platform)
    }
}
