/*
 * Content-type function that ignores its argument and always yields null.
 */
package net.lorledor.portinglauncher

class NullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
