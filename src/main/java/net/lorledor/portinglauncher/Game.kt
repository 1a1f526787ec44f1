package net.lorledor.portinglauncher

/**
 * One catalog entry. [source] tells which kind of entry it is: a port by one of the two porters,
 * or a standalone app ([isApp]).
 */
data class Game(
    /** Catalog id of the game. */
    val slug: String,
    /** Human title shown in the list and detail. */
    val title: String,
    val summary: String,
    val body: String,
    /** Display version string. */
    val version: String,
    val platform: String,
    /** Card image URL, or null. */
    val thumbUrl: String?,
    /** External web link, or null. */
    val externalUrl: String?,
    val updatedAt: String,
    val files: List<GameFile>,
    /** The game's directory on the NAS; empty when it has none. */
    val nasPath: String = "",
    /** Which source this entry belongs to: "alphaporter" (default), "betaporter", or "app". */
    val source: String = "alphaporter",
    /** Detail-page icon URL, or null. */
    val iconUrl: String? = null,
    /** Android package name; empty when unknown. */
    val packageName: String = "",
    /** The APK reference straight off the catalog row, or null. */
    val apk: ApkRef? = null,
) {
    /**
     * Exact, case-sensitive match on "betaporter"; any other source, including "app" and
     * unrecognized values, is false here.
     */
    val isNaninani: Boolean get() = source == "betaporter"

    /** A standalone app row rather than a port. */
    val isApp: Boolean get() = source == "app"

    /**
     * Falls back to "알파" for every source except "betaporter", so apps get it too; porterLabel is
     * what blanks it for them.
     */
    val porter: String
        get() = if (isNaninani) "베타" else "알파"

    /** The card's porter pill; apps have no porter, so it is empty for them. */
    val porterLabel: String get() = if (isApp) "" else "포팅 $porter"
}
