/*
 * Tests the Compose preview tools, the renderer and the preview reference provider against the
 * fixture project. Most cases go through callTool, so arguments are parsed and tools resolved as
 * in an agent run. The render and name cases call ComposeRenderer directly to read its typed
 * results. The fixture's layout supplies the error cases: a directory, a root file outside any
 * module, an XML file, the manifest-less plain module, a crashing preview, and lib without
 * ui-tooling. The last tests cover mentioning a preview with @ in the query box and the system
 * property that turns the provider off.
 */
package com.android.studio.ml.designer.compose.preview

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.QueryReference
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer.ComposeRendererResponse
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController
import com.android.tools.idea.studiobot.Blob
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.AgentToolWindowContent
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TestModels
import com.google.studiobot.ui.TrajectoryViewModel
import com.google.studiobot.ui.group
import com.google.studiobot.ui.say
import com.google.studiobot.ui.scripted
import com.google.studiobot.ui.waitForText
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.runTest
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ComposePreviewToolsTest {
  @get:Rule val tmp = TemporaryFolder()
  /**
   * TemporaryFolder.root throws until the rule has run, and the rule runs after construction, so
   * both values are lazy.
   */
  private val project by lazy { createAndroidProject(tmp.root) }
  private val previews by lazy { File(tmp.root, "app/src/main/java/com/example/Previews.kt").path }

  private fun args(file: String, composable: String) = """{"filePath": "$file", "composableName": "$composable"}"""

  /**
   * Reading project first makes sure the fixture files exist before the lookup. A missing file
   * fails at !!.
   */
  private fun file(path: String) = project.let { LocalFileSystem.getInstance().findFileByPath(File(tmp.root, path).path)!! }

  @Test
  fun `render_compose_preview renders the preview and hands out its image`() = runTest {
    val step = ToolCallStep("render_compose_preview", args(previews, "GreetingPreview"))
    // The same step object is passed in, because the tool attaches the rendered image to that
    // step's payload.
    val response = project.callTool(step.toolName, step.args, step)

    assertEquals("Successfully rendered com.example.PreviewsKt.GreetingPreview", response.status)
    // ImageIO.read returns null for bytes it cannot decode, so the non-null check proves the
    // payload is a readable image.
    val png = assertIs<Blob>(step.payload)
    assertNotNull(ImageIO.read(png.data.inputStream()))
  }

  @Test
  fun `render reports a status for each failure`() = runTest {
    // The cast fails with ClassCastException if a render unexpectedly succeeds.
    suspend fun error(path: String, composable: String) = ComposeRenderer.render(project, composable, file(path)) as ComposeRendererResponse.Error

    // A directory is not a file to render, an XML file has no composable, and plain fails to
    // compile.
    assertEquals(RenderError.ERROR_FILE_NOT_FOUND, error("app/src", "GreetingPreview").status)
    assertEquals(RenderError.ERROR_MODULE_NOT_FOUND, error("Outside.kt", "P").status)
    assertEquals(RenderError.ERROR_COMPONENT_NOT_FOUND, error("app/src/main/res/values/themes.xml", "GreetingPreview").status)
    assertEquals(RenderError.ERROR_COMPILATION_FAILED, error("plain/src/main/kotlin/Plain.kt", "PlainPreview").status)
    val crash = error("app/src/main/java/com/example/Previews.kt", "CrashPreview")
    assertEquals(RenderError.ERROR_RENDER_FAILED, crash.status)
    assertTrue("draw the header" in crash.errorMessage && "Hint:" in crash.errorMessage, crash.errorMessage)
    // lib has no ui-tooling dependency, so the adapter class the renderer needs is missing.
    assertEquals("Missing ComposeViewAdapter unable to render", error("lib/src/main/java/Lib.kt", "LibPreview").errorMessage)
  }

  @Test
  fun `preview fqn names the file class or the enclosing classes`() = runTest {
    val psiFile = file("app/src/main/java/com/example/Previews.kt").toPsiFile(project)!!

    // Top-level functions sit in the file facade class PreviewsKt, while NestedPreview is named
    // through its object Previews. An unknown name gives null.
    assertEquals("com.example.PreviewsKt.GreetingPreview", ComposeRenderer.getPreviewFqn(psiFile, "GreetingPreview"))
    assertEquals("com.example.Previews.NestedPreview", ComposeRenderer.getPreviewFqn(psiFile, "NestedPreview"))
    assertEquals(null, ComposeRenderer.getPreviewFqn(psiFile, "Missing"))
  }

  @Test
  fun `visual lint lists each issue once, numbered`() = runTest {
    val long = project.callTool("visual_lint_compose_preview", args(previews, "LongTextPreview")).status!!
    // LongTextPreview's text is cut off on the Medium Phone device, and the issue is numbered from
    // 1.
    assertTrue(long.startsWith("1. Text is cut off in LongTextPreview - Medium Phone: The Text \"This sentence"), long)
    assertTrue("app/src/main/java/com/example/Previews.kt:17" in long && "\n" !in long, long)

    assertEquals("No issues found", project.callTool("visual_lint_compose_preview", args(previews, "GreetingPreview")).status)
  }

  @Test
  fun `visual lint errors`() = runTest {
    // Pairs the execution status with the error text, so each case checks both.
    suspend fun error(path: String, composable: String) = project.callTool("visual_lint_compose_preview", args("${tmp.root}/$path", composable)).let { it.executionStatus to it.error }

    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND to "File could not be found.", error("Missing.kt", "P"))
    // Files under the excluded folder are refused before any lint runs.
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE to "File blocked by aiexclude.", error("app/src/main/java/com/example/secret/Hidden.kt", "HiddenPreview"))
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED to "Failed to get module", error("Outside.kt", "P"))
    // Greeting is a composable but not a preview, so no preview element is found.
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED to "Failed to find the preview element.", error("app/src/main/java/com/example/Previews.kt", "Greeting"))
  }

  @Test
  fun `locate_android_resources lists manifests, then themes, styles and each resource type`() = runTest {
    val response = project.callTool("locate_android_resources", """{"layoutXmlPath": "${tmp.root}/app/src/main/res/layout/activity_main.xml"}""")
    // The tool's status is a JSON object keyed by resource category.
    val json = JsonParser.parseString(response.status).asJsonObject
    // An entry is either a path string or an object with a "path" field. The root prefix is
    // stripped for comparison.
    fun paths(key: String) = json[key].asJsonArray.map { (if (it.isJsonObject) it.asJsonObject["path"] else it).asString.removePrefix("${tmp.root}/") }

    // Gson keeps key insertion order, so this checks that manifests, themes and styles come first.
    assertEquals(listOf("manifestFiles", "themes", "styles"), json.keySet().take(3))
    assertEquals(listOf("app/src/main/AndroidManifest.xml"), paths("manifestFiles"))
    assertEquals(listOf("app/src/main/res/values/themes.xml"), paths("themes"))
    assertEquals(listOf("app/src/main/res/values/styles.xml"), paths("styles"))
    // The brand colour comes from lib, reached through app's dependency.
    assertEquals(listOf("lib/src/main/res/values/colors.xml"), paths("colors"))
    // The layout is listed under ids because it declares @+id/title.
    assertEquals(listOf("app/src/main/res/layout/activity_main.xml"), paths("ids"))
  }

  @Test
  fun `locate_android_resources errors`() = runTest {
    // Keeps the error text up to the first colon, dropping the path that follows.
    suspend fun error(path: String) = project.callTool("locate_android_resources", """{"layoutXmlPath": "${tmp.root}/$path"}""").error!!.substringBefore(':')

    assertEquals("Failed to find VirtualFile for layout path", error("app/missing.xml"))
    assertEquals("Failed to find Module for layout file", error("Outside.kt"))
    // plain's build file is in a module, but that module has no AndroidFacet.
    assertEquals("Module is not an Android module (missing AndroidFacet).", error("plain/build.gradle.kts"))
  }

  /**
   * Asks every registered provider for references with an accept-all filter, capped at max results
   * each.
   */
  private suspend fun lookup(prefix: String, max: Int = 10) =
    ModelAgnosticReferenceLookupProvider.getProviders().flatMap { it.getReferencesByPrefix(prefix, project, { true }, max) }

  @Test
  fun `the registered provider offers matching previews with their source`() = runTest {
    // "GrPr" matches GreetingPreview by the capitals of its words.
    val reference = lookup("GrPr").single()

    // The display name adds the preview's name parameter after the function name.
    assertEquals("GreetingPreview - Short", reference.displayName)
    assertEquals(QueryReference.Category.PREVIEW, reference.category)
    // Compared line by line without indentation.
    assertEquals(
      """
      The following Composable Preview is defined in `$previews`:
      ```kotlin
      @Preview(name = "Short")
      @Preview(name = "Short")
      @Composable
      fun GreetingPreview() {
        Greeting("Android")
      }
      ```
      remember you can use render tool to get an image of this preview
      """.lines().map(String::trim).filter(String::isNotEmpty),
      reference.promptString.lines().map(String::trim),
    )
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun `a preview chosen after @ in the query box goes with the query as context`() = runComposeUiTest {
    val model = scripted(say("ok"))
    // The view model runs on the Swing dispatcher, with a supervisor job so that one failing child
    // does not cancel the others.
    val viewModel = TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.Swing), TestModels(listOf(group("m", model))))
    setContent { AgentToolWindowContent(project, viewModel, StudioModelsOnboardingController(CoroutineScope(Dispatchers.Unconfined)), false) }
    // Typing "@GrPr" makes the query box offer matching previews.
    onNodeWithTag(LayoutTags.Timeline.Content.QueryBox.textField).performTextInput("Explain @GrPr")
    onNodeWithText("@GreetingPreview - Short").performClick()
    onNodeWithTag(LayoutTags.Timeline.Content.QueryBox.submitButton).performClick()
    waitForText("ok")
    // The mention is replaced by the chosen display name in the query text.
    assertEquals("Explain @GreetingPreview - Short", model.requests.single().contents.last().text)
    // The preview's source goes first in the request, as context ahead of the query.
    assertTrue("fun GreetingPreview()" in model.requests.single().contents.first().text!!)
  }

  @Test
  fun `prefixes match by camel humps from the start`() = runTest {
    // A lowercase "ltp" still matches the humps of LongTextPreview.
    assertEquals(listOf("LongTextPreview"), lookup("ltp").map { it.displayName })
    // "Preview" starts no function name, so nothing matches.
    assertEquals(emptyList(), lookup("Preview"))
    // An empty prefix matches everything, and max caps the result at 2.
    assertEquals(2, lookup("", max = 2).size)
  }

  @Test
  fun `no references while the flag is off`() = runTest {
    // The flag is cleared in finally, so later tests see the provider enabled.
    System.setProperty("COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED", "false")
    try {
      assertEquals(emptyList(), lookup("GrPr"))
    } finally {
      System.clearProperty("COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED")
    }
  }
}
