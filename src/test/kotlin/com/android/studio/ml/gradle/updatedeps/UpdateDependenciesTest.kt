/*
 * Tests the update-dependencies action against a Maven repository of metadata and BOM poms that is
 * written once per class and served by the server started in the companion. Each test writes a
 * version catalog and a build script into its own temporary folder and opens that folder as the
 * project. It then runs the action on a background scope and polls the conversation's last
 * tool-call step until its DependencyUpdater is offering upgrades. The test selects, accepts or
 * declines through the updater or the tool window UI, then checks the final state and the file
 * contents. Each artifact has one newer release, and okhttp also lists an alpha that the expected
 * results leave out.
 */
package com.android.studio.ml.gradle.updatedeps

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.OfferedUpgrades
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.UpgradeResult
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.permissions.Permissions
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.showToolWindow
import com.google.studiobot.ui.write
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.StandInServer

@OptIn(ExperimentalTestApi::class)
class UpdateDependenciesTest {
  /**
   * Gives each test a fresh project root, which is deleted after the test.
   */
  @get:Rule val folder = TemporaryFolder()

  /**
   * One version.ref entry, one module with a literal version, and one entry with no version, which
   * takes its version from the compose BOM.
   */
  private val catalog = """
    [versions]
    core = "1.10.0"

    [libraries]
    androidx-core = { group = "androidx.core", name = "core-ktx", version.ref = "core" }
    compose-bom = { module = "androidx.compose:compose-bom", version = "2024.01.00" }
    compose-ui = { group = "androidx.compose.ui", name = "ui" }
  """.trimIndent()

  /**
   * Mixes catalog references, the BOM through platform(), and two okhttp artifacts with literal
   * versions; those two form the group used below.
   */
  private val buildFile = """
    dependencies {
      implementation(libs.androidx.core)
      implementation(platform(libs.compose.bom))
      implementation(libs.compose.ui)
      implementation("com.squareup.okhttp3:okhttp:4.11.0")
      implementation("com.squareup.okhttp3:logging-interceptor:4.11.0")
    }
  """.trimIndent()

  /**
   * Files are written before the project is opened; a test can pass its own files in place of the
   * default catalog and build script.
   */
  private fun project(files: Map<String, String> = mapOf("gradle/libs.versions.toml" to catalog, "app/build.gradle.kts" to buildFile)): Project {
    files.forEach { (path, text) -> folder.root.write(path, text) }
    return ProjectManager.open(folder.root.toPath())
  }

  private fun read(path: String) = File(folder.root, path).readText()

  /**
   * Polls up to 2000 times with a 10 ms sleep, about 20 seconds, and the non-local return exits on
   * the first non-null value.
   */
  private fun <T : Any> await(get: () -> T?): T {
    repeat(2000) { get()?.let { return it }; Thread.sleep(10) }
    error("timed out")
  }

  /**
   * Null until a conversation has a tool-call step; the latest such step is taken.
   */
  private fun step(project: Project) =
    ConversationManager.getInstance(project).conversations.lastOrNull()?.trajectory?.timelineSteps?.filterIsInstance<ToolCallStep>()?.lastOrNull()

  /**
   * The action is started with async because it waits for accept or decline; this returns once the
   * handler is offering upgrades, so callers can act on the offer.
   */
  private fun start(project: Project): Pair<Deferred<ToolCallStep>, DependencyUpdater> {
    val run = scope.async { UpdateDependenciesAction.run(project) }
    return run to await { (step(project)?.handler as? DependencyUpdater)?.takeIf { it.state.value is OfferedUpgrades } }
  }

  /**
   * Throws ClassCastException once the updater has left the offer state.
   */
  private val DependencyUpdater.offer get() = state.value as OfferedUpgrades

  @Test
  fun actionFromPluginXmlWritesAutoApprovedUpgrades() {
    val project = project()
    // Approving file writes in advance lets the action apply the upgrades without waiting on the
    // offer.
    Permissions.getInstance(project).settings.setPermissionState(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SimplePermissionState.APPROVED)
    // The action is looked up by its text in the plugin descriptor and built by reflection, so the
    // registered class name is exercised too.
    val entry = PluginDescriptor.actions.single { it["text"] == "Update dependencies" }
    (Class.forName(entry["class"]).getDeclaredConstructor().newInstance() as AnAction).actionPerformed(AnActionEvent(project))

    // A response on the step means the run has finished.
    val step = await { step(project)?.takeIf { it.response != null } }
    val result = (step.handler as DependencyUpdater).state.value as UpgradeResult.Upgraded
    // All four artifacts are upgraded, sorted by artifact, and okhttp goes to 4.12.0 rather than
    // the alpha.
    assertEquals(
      listOf("androidx.compose:compose-bom" to "2024.02.00", "androidx.core:core-ktx" to "1.12.0",
        "com.squareup.okhttp3:logging-interceptor" to "4.12.0", "com.squareup.okhttp3:okhttp" to "4.12.0"),
      result.upgrades.map { (artifact, upgrade) -> artifact to upgrade.toVersion },
    )
    // The status text deserializes to the same result, so the result can be rebuilt from the saved
    // response.
    assertEquals(result, UpgradeStatusSerializer.deserialize(step.response!!.status!!))
    // Only version strings change: the version.ref value and the BOM in the catalog, and the
    // literal okhttp versions in the build script.
    assertEquals(catalog.replace("1.10.0", "1.12.0").replace("2024.01.00", "2024.02.00"), read("gradle/libs.versions.toml"))
    assertEquals(buildFile.replace("4.11.0", "4.12.0"), read("app/build.gradle.kts"))
  }

  @Test
  fun offerShowsGroupsAndAcceptMovesTheSelectionIntoTheCatalog() = runComposeUiTest {
    val project = project()
    val (run, updater) = start(project)
    showToolWindow(project, emptyList())
    // Every entry starts selected. The ui library under the BOM shows 1.6.0 to 1.6.2, and the
    // newer pom gives that version through a property.
    onNodeWithText("[x] androidx.compose:compose-bom (BOM)").assertExists()
    onNodeWithText("androidx.compose.ui:ui: 1.6.0 \u2192 1.6.2").assertExists()
    onAllNodesWithText("Release notes").assertCountEquals(2)
    // Deselects core-ktx, then turns on moving literal coordinates into the catalog.
    onNodeWithText("[x] androidx.core:core-ktx").performClick()
    onNodeWithText("[ ] Move literal coordinates into the version catalog").performClick()
    onNodeWithText("Accept").performClick()
    waitUntil(timeoutMillis = 20_000) { run.isCompleted }

    val result = updater.state.value as UpgradeResult.Upgraded
    // With core-ktx left out, only the BOM and the two okhttp artifacts are upgraded.
    assertEquals(listOf("androidx.compose:compose-bom", "com.squareup.okhttp3:logging-interceptor", "com.squareup.okhttp3:okhttp"), result.upgrades.keys.toList())
    // The literal okhttp coordinates become catalog references whose accessors follow the new
    // aliases.
    assertTrue("implementation(libs.okhttp)\n  implementation(libs.logging.interceptor)\n" in read("app/build.gradle.kts"))
    // The new entries go at the top of [libraries] with the upgraded versions, while core stays at
    // 1.10.0.
    assertEquals(
      catalog.replace("2024.01.00", "2024.02.00").replace("[libraries]\n", "[libraries]\n" +
        "logging-interceptor = { module = \"com.squareup.okhttp3:logging-interceptor\", version = \"4.12.0\" }\n" +
        "okhttp = { module = \"com.squareup.okhttp3:okhttp\", version = \"4.12.0\" }\n"),
      read("gradle/libs.versions.toml"),
    )
  }

  @Test
  fun groupIsSelectedOnlyByItsExactArtifactSet() {
    val (run, updater) = start(project())
    // The two okhttp artifacts form one group, headed by logging-interceptor with okhttp included
    // in it.
    val okhttp = updater.offer.directUpgrades.single { it.asUiGroup == "com.squareup.okhttp3" }
    assertEquals("com.squareup.okhttp3:logging-interceptor", okhttp.artifact)
    assertEquals(listOf("com.squareup.okhttp3:okhttp"), okhttp.includedUpgrades.map { it.artifact })

    // The same head with an empty included list is not the same group, so nothing is deselected.
    updater.onLibraryGroupSelected(okhttp.copy(includedUpgrades = emptyList()), false)
    assertTrue(updater.offer.directUpgrades.all { it.included })
    updater.onLibraryGroupSelected(okhttp, false)
    // The exact group deselects only its own entry, the third of the three direct upgrades.
    assertEquals(listOf(true, true, false), updater.offer.directUpgrades.map { it.included })
    updater.onSelectAll(false)
    assertTrue(updater.offer.directUpgrades.none { it.included })
    // Accepting with nothing selected still ends as Upgraded, but with no upgrades and no file
    // changes.
    updater.onAcceptOrDecline(true)
    runBlocking { run.await() }
    assertEquals(UpgradeResult.Upgraded(emptyMap()), updater.state.value)
    assertEquals(catalog, read("gradle/libs.versions.toml"))
  }

  @Test
  fun declinedUpdateIsRestoredAsCancelledAndCannotRunAgain() {
    val project = project()
    val (run, updater) = start(project)
    // Declining ends the run in an error state without writing any file.
    updater.onAcceptOrDecline(false)
    val step = runBlocking { run.await() }
    assertEquals(UpgradeResult.Error("User Cancelled"), updater.state.value)
    assertEquals(buildFile, read("app/build.gradle.kts"))

    // A handler restored from the saved response shows the same error, is disabled, and throws
    // from handle, so a declined update cannot run again.
    val restored = runBlocking { UpdateDepsRefactoringTool().restoreHandler(project, NoArgs, step.response!!, ToolCallMetadata("call")) } as DependencyUpdater
    assertEquals(UpgradeResult.Error("User Cancelled"), restored.state.value)
    assertFalse(restored.isEnabled.value)
    assertFailsWith<IllegalStateException> { runBlocking { (restored as UpdateDepsRefactoringTool.RestoredUpdateDepsRefactoringToolHandler).handle() } }
  }

  @Test
  fun buildFilesChangedWhileTheUserDecidesAreLeftAlone() {
    val (run, updater) = start(project())
    // Edits the build script after the offer is made and before it is accepted.
    File(folder.root, "app/build.gradle.kts").appendText("\n// edited")
    updater.onAcceptOrDecline(true)
    runBlocking { run.await() }
    // The change is detected at accept time, so the update is refused and the catalog stays
    // untouched.
    assertEquals(UpgradeResult.Error("Dependencies have changed, start over again."), updater.state.value)
    assertEquals(catalog, read("gradle/libs.versions.toml"))
  }

  @Test
  fun nothingToUpdateAsksNothing() {
    // A Groovy script with okhttp already at 4.12.0, the newest non-alpha version in the
    // repository.
    val project = project(mapOf("build.gradle" to "implementation 'com.squareup.okhttp3:okhttp:4.12.0'"))
    // Called directly, since with nothing to offer the run does not wait for a decision.
    val step = runBlocking { UpdateDependenciesAction.run(project) }
    assertEquals("No libraries to update", step.response!!.status)
    assertEquals(emptyList(), (step.handler as DependencyUpdater).offer.directUpgrades)
  }

  companion object {
    /**
     * Runs the action off the test thread so the test can act on the offer while the run waits.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var server: StandInServer

    @ClassRule @JvmField val repository = TemporaryFolder()

    /**
     * Maven metadata that lists the given versions in order.
     */
    private fun metadata(vararg versions: String) =
      "<metadata><versioning><versions>${versions.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>"

    /**
     * A BOM pom that manages androidx.compose.ui:ui; properties lets the version be a property
     * reference.
     */
    private fun bom(properties: String, version: String) =
      "<project><properties>$properties</properties><dependencyManagement><dependencies><dependency>" +
        "<groupId>androidx.compose.ui</groupId><artifactId>ui</artifactId><version>$version</version></dependency></dependencies></dependencyManagement></project>"

    @BeforeClass @JvmStatic
    fun startRepository() {
      // Each key is a Maven repository path under the class-wide folder.
      mapOf(
        "androidx/core/core-ktx/maven-metadata.xml" to metadata("1.10.0", "1.12.0"),
        "androidx/compose/compose-bom/maven-metadata.xml" to metadata("2024.01.00", "2024.02.00"),
        "androidx/compose/compose-bom/2024.01.00/compose-bom-2024.01.00.pom" to bom("", "1.6.0"),
        "androidx/compose/compose-bom/2024.02.00/compose-bom-2024.02.00.pom" to bom("<ui.version>1.6.2</ui.version>", "\${ui.version}"),
        "com/squareup/okhttp3/okhttp/maven-metadata.xml" to metadata("4.11.0", "4.12.0", "5.0.0-alpha.14"),
        "com/squareup/okhttp3/logging-interceptor/maven-metadata.xml" to metadata("4.11.0", "4.12.0"),
      ).forEach { (path, text) -> repository.root.write(path, text) }
      System.setProperty("maven.repository.folder", repository.root.path)
      // The server starts after the folder property is set, and it is kept so that it can be
      // stopped after the last test.
      server = StandInServer.start().pointSettingsAtIt()
    }

    @AfterClass @JvmStatic
    fun stopRepository() = server.stop()
  }
}
