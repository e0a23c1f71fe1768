package com.android.studio.ml.gradle.updatedeps

import java.nio.file.Path

/** Offset ranges of a version and of its quoted literal `"group:name:version"` (null in the version catalog). */
data class Declaration(val file: Path, val version: IntRange, val coordinate: IntRange? = null)

/** [artifact] is `group:name`. */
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

/** Libraries upgraded together, the BOM first. */
class LibraryGroup(val libraries: List<UpgradedLibrary>, var included: Boolean = true) : Comparable<LibraryGroup> {
  override fun compareTo(other: LibraryGroup): Int = libraries.first().artifact.compareTo(other.libraries.first().artifact)

  companion object {
    fun of(libraries: List<UpgradedLibrary>): List<LibraryGroup> =
      libraries.groupBy { it.groupId() }.values.map { LibraryGroup(it.sortedWith(compareBy({ !it.isBom }, { it.artifact }))) }.sorted()
  }
}

fun asUiGroup(group: LibraryGroup): String =
  if (group.libraries.size == 1) group.libraries.first().artifact else group.libraries.first().groupId()

/** [indirectDependencies] are those a BOM upgrade brings along, by artifact. */
class UpgradedLibraryManager(
  val groups: List<LibraryGroup>,
  val indirectDependencies: Map<String, UpgradedLibrary> = emptyMap(),
) {
  val canMigrateToCatalog: Boolean = groups.any { group -> group.libraries.any { library -> library.declarations.any { it.coordinate != null } } }
  var migrateToCatalog: Boolean = false

  fun getIncludedLibraries(): List<UpgradedLibrary> = groups.filter { it.included }.flatMap { it.libraries }
}
