package com.android.studio.ml.gradle.updatedeps

import java.nio.file.Path

/**
 * Where a library's version is written in a build file: [version] is the offset range of the version
 * text; [coordinate] that of a quoted literal `"group:name:version"`, null in the version catalog.
 */
data class Declaration(val file: Path, val version: IntRange, val coordinate: IntRange? = null)

/** A library with a newer version: [artifact] is `group:name`. */
class UpgradedLibrary(
  val artifact: String,
  val fromVersion: String,
  val toVersion: String,
  val isBom: Boolean = false,
  val declarations: List<Declaration> = emptyList(),
) {
  fun groupId(): String = artifact.substringBefore(':')

  fun artifactId(): String = artifact.substringAfter(':')
}

/** Libraries upgraded together, the BOM first: the user includes or leaves out the whole group. */
class LibraryGroup(val libraries: List<UpgradedLibrary>, var included: Boolean = true) : Comparable<LibraryGroup> {
  override fun compareTo(other: LibraryGroup): Int = libraries.first().artifact.compareTo(other.libraries.first().artifact)

  companion object {
    /** One group per Maven group, its BOMs first, then by artifact. */
    fun of(libraries: List<UpgradedLibrary>): List<LibraryGroup> =
      libraries.groupBy { it.groupId() }.values.map { LibraryGroup(it.sortedWith(compareBy({ !it.isBom }, { it.artifact }))) }.sorted()
  }
}

/** The title the offer shows for a group: the artifact of a lone library, else the Maven group. */
fun asUiGroup(group: LibraryGroup): String =
  if (group.libraries.size == 1) group.libraries.first().artifact else group.libraries.first().groupId()

/**
 * The upgrades found: [groups] the user selects from, and [indirectDependencies] (by artifact) that
 * a BOM upgrade brings along. [migrateToCatalog] moves literal coordinates into the version catalog.
 */
class UpgradedLibraryManager(
  val groups: List<LibraryGroup>,
  val indirectDependencies: Map<String, UpgradedLibrary> = emptyMap(),
) {
  val canMigrateToCatalog: Boolean = groups.any { group -> group.libraries.any { library -> library.declarations.any { it.coordinate != null } } }
  var migrateToCatalog: Boolean = false

  fun getIncludedLibraries(): List<UpgradedLibrary> = groups.filter { it.included }.flatMap { it.libraries }
}
