/*
 * Immutable progress snapshot holding a phase label, an item index out of count, and done/total
 * amounts.
 */
package net.lorledor.portinglauncher

data class NasProgress(
    val phase: String,
    val index: Int,
    val count: Int,
    val done: Long,
    val total: Long,
    val data: Boolean = false,
) {
    /**
     * Zero when total is not positive; for example, done 150 and total 100 clamps to 1.0.
     */
    val fraction: Float get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
}
