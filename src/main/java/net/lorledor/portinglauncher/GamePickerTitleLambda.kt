package net.lorledor.portinglauncher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** 게임 제목 한 줄 — 넘치면 말줄임. */
internal fun gamePickerTitleLambda(
    g: Game,
): @Composable () -> Unit = {
    Text(
        text = g.title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
