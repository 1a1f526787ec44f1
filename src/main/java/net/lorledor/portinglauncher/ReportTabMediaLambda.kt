/*
 * Builds the FlowRow content for report attachments, with one MediaTile per media item, each
 * removed by its list index.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** 미디어 썸네일들 + (남은 칸이 있으면) 추가 타일. 줄바꿈 허용. */
@OptIn(ExperimentalLayoutApi::class)
internal fun reportTabMediaLambda(
    form: BugReportForm,
    model: MainViewModel,
    remaining: Int,
    openPicker: () -> Unit,
): @Composable FlowRowScope.() -> Unit = {
    form.media.forEachIndexed { index, media ->
        MediaTile(
            media,
            { model.removeReportMedia(index) },
        )
    }
    if (remaining > 0) {
        // The add tile appears only while remaining is positive; at zero it is not shown, so the
        // picker cannot be opened from here.
        AddTile(openPicker)
    }
}
