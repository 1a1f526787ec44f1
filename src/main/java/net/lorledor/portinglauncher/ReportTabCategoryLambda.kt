/*
 * Builds the FlowRow content for bug report categories, with one CategoryChip per
 * BugReportCategory entry, shown selected when the form already holds that category.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** 종류 chip(멀티). */
@OptIn(ExperimentalLayoutApi::class)
internal fun reportTabCategoryLambda(
    form: BugReportForm,
): @Composable FlowRowScope.() -> Unit = {
    for (c in BugReportCategory.entries) {
        // A click toggles the category in the form, so several can be selected at once.
        CategoryChip(
            c.label,
            form.categories.contains(c),
            { form.toggle(c) },
        )
    }
}
