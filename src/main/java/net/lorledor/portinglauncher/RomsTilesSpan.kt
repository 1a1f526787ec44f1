/*
 * Turns a span function that takes a game into one that takes an index, passing the scope through
 * unchanged.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class RomsTilesSpan(
    private val span: (LazyGridItemSpanScope, RomGame) -> GridItemSpan,
    private val items: List<RomGame>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here.
        val game = items[index]
        return span(scope, game)
    }
}
