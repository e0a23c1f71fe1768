/*
 * Builds release notes URLs; the factory returns a fetcher only for AndroidX groups.
 */
package com.android.studio.ml.releasenotes.fetchers

import com.android.studio.ml.releasenotes.MavenLibrary
import java.net.URI
import java.net.URL

interface ReleaseNotesFetcher {
  fun releaseNotesUrl(version: String): URL
}

/** AndroidX has a release notes page per group (androidx.compose.ui: compose-ui). */
class AndroidxReleaseNotesFetcher(private val library: MavenLibrary) : ReleaseNotesFetcher {
  override fun releaseNotesUrl(version: String): URL {
    // For example, group androidx.compose.ui gives page compose-ui, and version 1.7.0 gives the
    // anchor #1.7.0.
    val page = library.groupId.removePrefix("androidx.").replace('.', '-')
    return URI("https://developer.android.com/jetpack/androidx/releases/$page#$version").toURL()
  }
}

object ReleaseNotesFetcherFactory {
  fun create(library: MavenLibrary): ReleaseNotesFetcher? =
    if (library.groupId.startsWith("androidx.")) AndroidxReleaseNotesFetcher(library) else null
}
