/*
 * Sealed state with four cases: none, loading, found with a scan, or failed with a message.
 */
package net.lorledor.portinglauncher

sealed interface NasState {
    data object None : NasState
    data object Loading : NasState
    data class Found(val scan: NasScan) : NasState
    data class Failed(val msg: String) : NasState
}
