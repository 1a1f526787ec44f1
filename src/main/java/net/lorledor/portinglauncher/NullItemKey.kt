/*
 * Single shared key function that yields null for every input value.
 */
package net.lorledor.portinglauncher

internal object NullItemKey: (Any?) -> Any?{
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
