/*
 * Pairs a list of ROM platforms with an optional error message.
 */
package net.lorledor.portinglauncher

data class RomList(
    val platforms: List<RomPlatform>,
    val error: String?,
)
