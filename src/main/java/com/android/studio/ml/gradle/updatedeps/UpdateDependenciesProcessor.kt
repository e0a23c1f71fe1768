/*
 * Reads every Gradle build file and the version catalog, and records each declared coordinate with
 * the text ranges of its version and literal. It then asks the repositories for the newest stable
 * version of each one. An upgraded BOM is followed into its old and new POMs to find version
 * changes for libraries declared without a version. The original texts are kept, so the
 * continuation can confirm nothing changed and then apply offset-based edits: it either rewrites
 * versions in place or moves literals into the catalog.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.io.StringReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Finds upgrades of the dependencies in the version catalog and build files, looking up the newest
 * stable versions in the Maven repositories of the `maven.repository.urls` setting (comma-separated).
 */
class UpdateDependenciesProcessor(private val project: Project) {
  /**
   * Falls back to the working directory when the project has no base path.
   */
  private val root: Path = Paths.get(project.basePath ?: ".")
  private val catalogFile: Path = root.resolve("gradle/libs.versions.toml")
  /**
   * Each URL is trimmed and loses any trailing slashes, so paths join as base/path; " repo/ "
   * becomes "repo".
   */
  private val repositories = System.getProperty(REPOSITORIES, DEFAULT_REPOSITORIES).split(',').map { it.trim().trimEnd('/') }

  /** A dependency as a build file declares it; [version] is null when a BOM manages it. */
  internal class Declared(val artifact: String, val version: String?, val declaration: Declaration?, var isBom: Boolean = false)

  fun findUpgrades(): UpdateDependenciesContinuation {
    /**
     * The texts are read once, and their paths and contents are exactly what stillValid compares
     * later.
     */
    val texts = buildFiles().associateWith { Files.readString(it) }
    /**
     * Without a catalog file there is no catalog and there are no catalog libraries.
     */
    val catalog = texts[catalogFile]?.let(::Catalog)
    val declared = catalog?.libraries?.values.orEmpty() +
      texts.filterKeys { it != catalogFile }.flatMap { (file, text) -> parseBuildFile(file, text, catalog) }
    /**
     * Grouping by artifact and version means the same coordinate in three files makes one upgrade
     * with three declarations, while the same artifact at two versions makes two upgrades.
     */
    val direct = declared.filter { it.version != null }.groupBy { it.artifact to it.version!! }.mapNotNull { (key, list) ->
      val newest = newestStable(key.first)?.takeIf { it > Version.parse(key.second) } ?: return@mapNotNull null
      // The upgrade counts as a BOM if any one of its declarations was marked as one.
      UpgradedLibrary(key.first, key.second, newest.toString(), list.any { it.isBom }, list.mapNotNull { it.declaration })
    }
    // A BOM's upgrade changes the versions it manages: those of the libraries declared without one.
    val managed = declared.filter { it.version == null }.map { it.artifact }.toSet()
    /**
     * Both POMs are fetched for each upgraded BOM. A managed artifact gets an upgrade only when
     * both POMs list it with different versions, for example 1.5.0 before and 1.6.0 after.
     * associateBy keeps the last entry, so when two BOMs move the same artifact, the later BOM
     * wins.
     */
    val indirect = direct.filter { it.isBom }.flatMap { bom ->
      val before = bomVersions(bom.artifact, bom.fromVersion)
      val after = bomVersions(bom.artifact, bom.toVersion)
      managed.mapNotNull { artifact ->
        val from = before[artifact] ?: return@mapNotNull null
        after[artifact]?.takeIf { it != from }?.let { UpgradedLibrary(artifact, from, it) }
      }
    }.associateBy { it.artifact }
    return UpdateDependenciesContinuation(UpgradedLibraryManager(LibraryGroup.of(direct), indirect), texts, catalog)
  }

  /**
   * Walks the whole tree but skips any path with a build, .gradle or .git segment below the root.
   * The catalog is added only if it exists as a regular file.
   */
  private fun buildFiles(): Set<Path> =
    Files.walk(root).use { paths ->
      paths.filter { it.fileName.toString() in BUILD_FILES && root.relativize(it).none { part -> part.toString() in SKIPPED } }.toList()
    }.toSet() + listOfNotNull(catalogFile.takeIf(Files::isRegularFile))

  /** Literal coordinates; `platform(...)` marks BOMs, also catalog entries. */
  private fun parseBuildFile(file: Path, text: String, catalog: Catalog?): List<Declared> {
    // Marks a catalog entry as a BOM when the text contains a platform reference to the accessor
    // form of its alias: alias compose-bom matches platform(libs.compose.bom). This changes the
    // shared catalog entries themselves.
    PLATFORM_REFERENCE.findAll(text).forEach { reference ->
      catalog?.libraries?.entries?.find { accessor(it.key) == reference.groupValues[1] }?.value?.isBom = true
    }
    // Each quoted literal yields one declaration. A literal without a version gets a null version
    // and no Declaration.
    return COORDINATE.findAll(text).map { match ->
      val version = match.groups[4]
      // A literal counts as a BOM when the text just before it, ignoring whitespace, ends in
      // latform(. That covers both platform( and enforcedPlatform(.
      val isBom = text.substring(0, match.range.first).trimEnd().endsWith("latform(")
      // The version range and the whole literal's range are both kept. finish rewrites the first
      // for a version-only change and replaces the second with a catalog accessor.
      Declared("${match.groupValues[2]}:${match.groupValues[3]}", version?.value, version?.let { Declaration(file, it.range, match.range) }, isBom)
    }.toList()
  }

  /** The version catalog's libraries by alias. */
  internal inner class Catalog(text: String) {
    /**
     * Keeps the aliases in file order; a repeated alias keeps its first position but takes the
     * later value.
     */
    val libraries = linkedMapOf<String, Declared>()
    /** Where new entries go (below the `[libraries]` header), or -1 when there is none. */
    var librariesAt = -1

    /**
     * Scans line by line, tracking the current section and each line's start offset, so every
     * captured range becomes an absolute offset into the whole text.
     */
    init {
      val versions = mutableMapOf<String, MatchGroup>()
      val references = mutableMapOf<String, String>()
      var section = ""
      var offset = 0
      for (line in text.split('\n')) {
        SECTION.find(line)?.let {
          section = it.groupValues[1]
          // Points just past the header line's newline; a [libraries] header at offset 0 gives 12.
          if (section == "libraries") librariesAt = offset + line.length + 1
        }
        val entry = ENTRY.find(line)
        if (entry != null) {
          val key = entry.groupValues[1]
          // groups[2] always exists, because the lazy value group may match empty.
          val value = entry.groups[2]!!.value
          val start = offset + entry.groups[2]!!.range.first
          // Shifts a range found inside value to text offsets: with the value starting at 40, a
          // group at 1..5 becomes 41..45.
          fun MatchGroup.inText() = MatchGroup(this.value, (range.first + start)..(range.last + start))
          if (section == "versions") {
            // Only a value that starts with a quoted string is recorded, such as kotlin = "2.0.0".
            QUOTED.matchAt(value, 0)?.groups?.get(1)?.let { versions[key] = it.inText() }
          } else if (section == "libraries") {
            // The artifact comes from a short "group:name[:version]" string, a module key, or
            // group and name keys. The version comes from the short string or a version key.
            val short = SHORT.matchAt(value, 0)
            val version = (short?.groups?.get(2) ?: LIBRARY_VERSION.find(value)?.groups?.get(1))?.inText()
            val artifact = short?.groupValues?.get(1) ?: MODULE.find(value)?.groupValues?.get(1)
              ?: GROUP.find(value)?.let { group -> NAME.find(value)?.let { "${group.groupValues[1]}:${it.groupValues[1]}" } }
            // Entries with no recognizable artifact are left out.
            if (artifact != null) {
              libraries[key] = Declared(artifact, version?.value, version?.let { Declaration(catalogFile, it.range) })
              // References are resolved after the scan, because [versions] may come after
              // [libraries].
              VERSION_REFERENCE.find(value)?.let { references[key] = it.groupValues[1] }
            }
          }
        }
        // The +1 counts the newline that split removed, so offsets stay exact; a \r stays inside
        // its line.
        offset += line.length + 1
      }
      // A referenced version replaces the entry with a Declaration pointing at the [versions]
      // value. An unknown reference leaves the entry as parsed. Aliases sharing one reference
      // share one range, and finish keys its edits by range, so that value is written once.
      for ((alias, reference) in references) {
        val version = versions[reference] ?: continue
        libraries[alias] = Declared(libraries[alias]!!.artifact, version.value, Declaration(catalogFile, version.range))
      }
    }
  }

  /**
   * Tries the repositories in order and returns the first body read. An IOException moves on to
   * the next repository, and null means none answered.
   */
  private fun fetch(path: String): String? = repositories.firstNotNullOfOrNull { base ->
    try {
      URI("$base/$path").toURL().openStream().use { String(it.readBytes()) }
    } catch (e: IOException) {
      null
    }
  }

  /**
   * androidx.core:core-ktx maps to androidx/core/core-ktx.
   */
  private fun directory(artifact: String) = "${artifact.substringBefore(':').replace('.', '/')}/${artifact.substringAfter(':')}"

  /** The newest non-preview version in the library's `maven-metadata.xml`. */
  private fun newestStable(artifact: String): Version? {
    val metadata = parse(fetch("${directory(artifact)}/maven-metadata.xml") ?: return null)
    val versions = metadata.getElementsByTagName("versions").item(0) as? Element ?: return null
    // Versions flagged as preview are dropped; the result is null when none remain.
    return versions.children("version").map { Version.parse(it.textContent.trim()) }.filter { !it.isPreview }.maxOrNull()
  }

  /**
   * Reads the POM at dir/version/name-version.pom and maps each dependency's group:artifact to its
   * version. ${...} placeholders are filled from the POM's properties, with project.version set to
   * the BOM version, and unknown placeholders stay as written. With x.version=1.2, ${x.version}
   * becomes 1.2. A POM that cannot be fetched gives an empty map.
   */
  private fun bomVersions(artifact: String, version: String): Map<String, String> {
    val name = artifact.substringAfter(':')
    val pom = parse(fetch("${directory(artifact)}/$version/$name-$version.pom") ?: return emptyMap())
    val properties = (pom.getElementsByTagName("properties").item(0) as? Element)?.children()
      ?.associate { it.tagName to it.textContent.trim() }.orEmpty() + ("project.version" to version)
    // This counts dependency elements anywhere in the POM; if a key repeats, the later element
    // wins.
    val dependencies = pom.getElementsByTagName("dependency")
    return (0 until dependencies.length).map { dependencies.item(it) as Element }.associate { dependency ->
      "${dependency.child("groupId")}:${dependency.child("artifactId")}" to
        dependency.child("version").replace(PROPERTY) { properties[it.groupValues[1]] ?: it.value }
    }
  }

  /** Writes the upgrades of the groups the user kept, if no build file changed since they were read. */
  inner class UpdateDependenciesContinuation internal constructor(
    val libraryManager: UpgradedLibraryManager,
    private val texts: Map<Path, String>,
    private val catalog: Catalog?,
  ) {
    /**
     * The continuation is valid only when the walk finds the same set of files and each file still
     * reads as the saved text, so an added or removed build file also invalidates it.
     */
    fun stillValid(): Boolean = buildFiles() == texts.keys && texts.all { (file, text) -> Files.readString(file) == text }

    /**
     * Collects edits per file keyed by text range, then applies them. Returns false after logging
     * if a write fails, and files written before the failure stay as written.
     */
    fun finish(): Boolean {
      val edits = mutableMapOf<Path, MutableMap<IntRange, String>>()
      val aliases = mutableMapOf<String, String>()
      val entries = StringBuilder()
      for (library in libraryManager.getIncludedLibraries()) {
        for (declaration in library.declarations) {
          val fileEdits = edits.getOrPut(declaration.file) { mutableMapOf() }
          // Only declarations with a coordinate range are moved into the catalog. The catalog's
          // own declarations are built without one, so they take the else branch.
          if (libraryManager.migrateToCatalog && declaration.coordinate != null) {
            val alias = aliases.getOrPut(library.artifact) {
              // Reuses an alias the catalog already has for this artifact; otherwise it derives a
              // new one from the artifact id.
              catalog?.libraries?.entries?.find { it.value.artifact == library.artifact }?.key ?: run {
                val name = library.artifactId().lowercase().replace('.', '-').replace('_', '-')
                // androidx.core:core_ktx gives core-ktx. If that alias is already taken, the last
                // group segment is prefixed, giving core-core-ktx.
                val alias = if (catalog?.libraries?.containsKey(name) == true || name in aliases.values) "${library.groupId().substringAfterLast('.')}-$name" else name
                entries.append("$alias = { module = \"${library.artifact}\", version = \"${library.toVersion}\" }\n")
                alias
              }
            }
            // The whole quoted literal becomes the accessor: "a.b:c-d:1.0" is replaced with
            // libs.c.d.
            fileEdits[declaration.coordinate] = "libs.${accessor(alias)}"
          } else {
            // Only the version characters change, for example 1.2.0 to 1.3.0.
            fileEdits[declaration.version] = library.toVersion
          }
        }
      }
      return try {
        if (entries.isNotEmpty()) {
          val text = texts[catalogFile]
          // When no catalog text was read, a new file holding only a [libraries] section is
          // written.
          if (text == null) {
            Files.createDirectories(catalogFile.parent)
            Files.writeString(catalogFile, "[libraries]\n$entries")
          } else {
            // catalog is non-null whenever the catalog text exists, since both come from the same
            // read.
            val at = catalog!!.librariesAt
            // Inserts just after the [libraries] header if there is one, and otherwise appends at
            // the end. librariesAt of -1 appends a new header first. A header on the last line
            // with no newline gives text.length + 1, so a newline is added before the entries.
            val (offset, insert) = if (at in 0..text.length) at to "$entries" else text.length to (if (at < 0) "\n[libraries]\n" else "\n") + entries
            // An empty range marks an insertion, applied like replacing zero characters.
            edits.getOrPut(catalogFile) { mutableMapOf() }[offset until offset] = insert
          }
        }
        for ((file, fileEdits) in edits) {
          val text = StringBuilder(texts.getValue(file))
          // Applying edits from the last start backwards keeps every pending range valid, because
          // replacing later text never shifts earlier offsets.
          fileEdits.entries.sortedByDescending { it.key.first }.forEach { (range, replacement) -> text.replace(range.first, range.last + 1, replacement) }
          Files.writeString(file, text)
        }
        true
      } catch (e: IOException) {
        Logger.getInstance(UpdateDependenciesProcessor::class.java).warn("Failed to update dependencies", e)
        false
      }
    }
  }

  private companion object {
    const val REPOSITORIES = "maven.repository.urls"
    const val DEFAULT_REPOSITORIES = "https://dl.google.com/dl/android/maven2,https://repo.maven.apache.org/maven2"
    val BUILD_FILES = setOf("build.gradle", "build.gradle.kts")
    val SKIPPED = setOf("build", ".gradle", ".git")
    /**
     * Matches "group:name" or "group:name:version" in single or double quotes, and the closing
     * quote must match the opening one.
     */
    val COORDINATE = Regex("""(["'])([\w.-]+):([\w.-]+)(?::([\w.+-]+))?\1""")
    val PLATFORM_REFERENCE = Regex("""latform\(\s*libs\.([\w.]+)\s*\)""")
    val SECTION = Regex("""^\s*\[([\w.-]+)]""")
    /**
     * Matches key = value, with the lazy value group leaving trailing spaces outside it.
     */
    val ENTRY = Regex("""^\s*([\w.-]+)\s*=\s*(.*?)\s*$""")
    val QUOTED = Regex(""""([^"]*)"""")
    /**
     * Only applied at the start of the value: "a.b:c:1.0" gives artifact a.b:c and version 1.0.
     */
    val SHORT = Regex(""""([\w.-]+:[\w.-]+)(?::([^"]+))?"""")
    val MODULE = Regex("""module\s*=\s*"([\w.-]+:[\w.-]+)"""")
    val GROUP = Regex("""group\s*=\s*"([\w.-]+)"""")
    val NAME = Regex("""name\s*=\s*"([\w.-]+)"""")
    /**
     * Does not match version.ref, because a dot follows version there.
     */
    val LIBRARY_VERSION = Regex("""version\s*=\s*"([^"]+)"""")
    val VERSION_REFERENCE = Regex("""version\.ref\s*=\s*"([\w.-]+)"""")
    val PROPERTY = Regex("""\$\{([^}]+)}""")

    /** The Gradle accessor of a catalog alias: `compose-bom` is `libs.compose.bom`. */
    fun accessor(alias: String) = alias.replace('-', '.').replace('_', '.')

    /**
     * Builds a new default parser on every call.
     */
    fun parse(xml: String): Element =
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

    /**
     * Returns only Element children, optionally filtered by tag, so text and comment nodes are
     * skipped.
     */
    fun Element.children(tag: String? = null): List<Element> =
      (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { tag == null || it.tagName == tag }

    /**
     * Returns an empty string when the tag is absent.
     */
    fun Element.child(tag: String): String = children(tag).firstOrNull()?.textContent?.trim().orEmpty()
  }
}
