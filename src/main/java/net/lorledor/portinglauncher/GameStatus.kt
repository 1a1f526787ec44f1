package net.lorledor.portinglauncher

/**
 * Which action the trailing button on a game card performs right now.
 */
enum class GameStatus {
    /**
     * Ordinal and compareTo follow declaration order, so reordering entries changes them.
     */
    Get,
    Update,
    Run,
    Busy,
}
