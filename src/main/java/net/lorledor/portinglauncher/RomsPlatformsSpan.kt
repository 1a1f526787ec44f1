/*
 * Turns a span function that takes a platform into one that takes an index, so a grid can ask for
 * spans by position. The scope is passed through unchanged.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class RomsPlatformsSpan(
    private val span: (LazyGridItemSpanScope, RomPlatform) -> GridItemSpan,
    private val items: List<RomPlatform>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here.
        val platform = items[index]
        return span(scope, platform)
    }
}
