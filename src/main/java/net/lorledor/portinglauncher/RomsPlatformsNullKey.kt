/*
 * Function object that ignores its argument and always returns null.
 */
package net.lorledor.portinglauncher

object RomsPlatformsNullKey : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
