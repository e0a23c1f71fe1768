package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcher
import java.net.URL

/** A library of a Maven repository at [version]. */
data class MavenLibrary(val groupId: String, val artifactId: String, val version: Version)

/** The release notes of [library] up to [toVersion]. */
data class ReleaseNotesQuery(val library: MavenLibrary, val toVersion: String)

/** Finds a library's release notes through the [fetcher] that knows where its project publishes them. */
class ReleaseNotesExtractorImpl(private val fetcher: ReleaseNotesFetcher) {
  /** The link to the notes of the version the query upgrades to. */
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL = fetcher.releaseNotesUrl(query.toVersion)
}
