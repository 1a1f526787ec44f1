/*
 * Passes the resolver and uri straight to loadBugReportMedia and returns its result.
 */
package net.lorledor.portinglauncher

import android.content.ContentResolver
import android.net.Uri

internal fun loadReportMedia(resolver: ContentResolver, uri: Uri) =
    loadBugReportMedia(resolver, uri)
