/*
 * Pairs a Maven library with a target version and asks a fetcher for the release notes URL of that
 * version.
 */
package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcher
import java.net.URL

data class MavenLibrary(val groupId: String, val artifactId: String, val version: Version)

data class ReleaseNotesQuery(val library: MavenLibrary, val toVersion: String)

class ReleaseNotesExtractorImpl(private val fetcher: ReleaseNotesFetcher) {
  /**
   * Only toVersion reaches the fetcher; the fetcher already holds its library.
   */
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL = fetcher.releaseNotesUrl(query.toVersion)
}
