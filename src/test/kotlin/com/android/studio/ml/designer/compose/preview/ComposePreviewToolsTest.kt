package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer.ComposeRendererResponse
import com.android.tools.idea.studiobot.Blob
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ComposePreviewToolsTest {
  @get:Rule val tmp = TemporaryFolder()
  private val project by lazy { createAndroidProject(tmp.root) }
  private val previews by lazy { File(tmp.root, "app/src/main/java/com/example/Previews.kt").path }

  private fun args(file: String, composable: String) = """{"filePath": "$file", "composableName": "$composable"}"""

  private fun file(path: String) = project.let { LocalFileSystem.getInstance().findFileByPath(File(tmp.root, path).path)!! }

  @Test
  fun `render_compose_preview renders the preview and hands out its image`() = runTest {
    val step = ToolCallStep("render_compose_preview", args(previews, "GreetingPreview"))
    val response = project.callTool(step.toolName, step.args, step)

    assertEquals("Successfully rendered com.example.PreviewsKt.GreetingPreview", response.status)
    val png = assertIs<Blob>(step.payload)
    assertNotNull(ImageIO.read(png.data.inputStream()))
  }

  @Test
  fun `render reports a status for each failure`() = runTest {
    suspend fun status(path: String, composable: String) =
      (ComposeRenderer.render(project, composable, file(path)) as? ComposeRendererResponse.Error)?.status
    File(tmp.root.parentFile, "Outside.kt").apply { writeText("@Preview fun P() {}"); deleteOnExit() }

    assertEquals(RenderError.ERROR_FILE_NOT_FOUND, status("app/src", "GreetingPreview"))
    assertEquals(RenderError.ERROR_MODULE_NOT_FOUND, status("../Outside.kt", "P"))
    assertEquals(RenderError.ERROR_COMPONENT_NOT_FOUND, status("app/src/main/java/com/example/Previews.kt", "Greet"))
    assertEquals(RenderError.ERROR_COMPONENT_NOT_FOUND, status("app/src/main/res/values/strings.xml", "GreetingPreview"))
    assertEquals(RenderError.ERROR_COMPILATION_FAILED, status("plain/src/main/kotlin/Plain.kt", "PlainPreview"))

    val crash = ComposeRenderer.render(project, "CrashPreview", file("app/src/main/java/com/example/Previews.kt"))
    assertIs<ComposeRendererResponse.Error>(crash)
    assertEquals(RenderError.ERROR_RENDER_FAILED, crash.status)
    assertTrue("draw the header" in crash.errorMessage && "Hint:" in crash.errorMessage, crash.errorMessage)
    val noTooling = ComposeRenderer.render(project, "LibPreview", file("lib/src/main/java/Lib.kt"))
    assertEquals("Missing ComposeViewAdapter unable to render", (noTooling as ComposeRendererResponse.Error).errorMessage)
  }

  @Test
  fun `preview fqn names the file class or the enclosing classes`() = runTest {
    val psiFile = file("app/src/main/java/com/example/Previews.kt").toPsiFile(project)!!

    assertEquals("com.example.PreviewsKt.GreetingPreview", ComposeRenderer.getPreviewFqn(psiFile, "GreetingPreview"))
    assertEquals("com.example.Previews.NestedPreview", ComposeRenderer.getPreviewFqn(psiFile, "NestedPreview"))
    assertEquals("com.example.Outer.Inner.DeepPreview", ComposeRenderer.getPreviewFqn(psiFile, "DeepPreview"))
    assertEquals(null, ComposeRenderer.getPreviewFqn(psiFile, "Missing"))
  }

  @Test
  fun `visual lint lists each issue once, numbered`() = runTest {
    val long = project.callTool("visual_lint_compose_preview", args(previews, "LongTextPreview")).status!!
    assertTrue(long.startsWith("1. Text is cut off in LongTextPreview - Medium Phone: The Text \"This sentence"), long)
    assertTrue("app/src/main/java/com/example/Previews.kt:21" in long && "\n" !in long, long)

    assertEquals("No issues found", project.callTool("visual_lint_compose_preview", args(previews, "GreetingPreview")).status)
  }

  @Test
  fun `visual lint errors`() = runTest {
    suspend fun error(path: String, composable: String) = project.callTool("visual_lint_compose_preview", args(path, composable)).let { it.executionStatus to it.error }

    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND to "File could not be found.", error("${tmp.root}/Missing.kt", "P"))
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE to "File blocked by aiexclude.",
      error("${tmp.root}/app/src/main/java/com/example/secret/Hidden.kt", "HiddenPreview"))
    File(tmp.root.parentFile, "Outside.kt").apply { writeText("@Preview fun P() {}"); deleteOnExit() }
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED to "Failed to get module", error("${tmp.root.parent}/Outside.kt", "P"))
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED to "Failed to find the preview element.", error(previews, "Greeting"))
  }

  @Test
  fun `locate_android_resources lists manifests, then themes, styles and each resource type`() = runTest {
    val layout = "${tmp.root}/app/src/main/res/layout/activity_main.xml"
    val response = project.callTool("locate_android_resources", """{"layoutXmlPath": "$layout"}""")
    val json = JsonParser.parseString(response.status).asJsonObject
    fun paths(key: String) = json[key].asJsonArray.map { it.asJsonObject["path"].asString.removePrefix("${tmp.root}/app/src/main/") }

    assertEquals(listOf("manifestFiles", "themes", "styles"), json.keySet().take(3))
    assertEquals(listOf("${tmp.root}/app/src/main/AndroidManifest.xml"), json["manifestFiles"].asJsonArray.map { it.asString })
    assertEquals(setOf("res/values/themes.xml", "res/values/base.xml"), paths("themes").toSet())
    assertEquals(listOf("res/values/styles.xml"), paths("styles"))
    assertEquals(listOf("${tmp.root}/lib/src/main/res/values/colors.xml"), json["colors"].asJsonArray.map { it.asJsonObject["path"].asString })
    assertEquals(listOf("res/layout/activity_main.xml"), paths("ids"))
  }

  @Test
  fun `locate_android_resources errors`() = runTest {
    suspend fun error(path: String) = project.callTool("locate_android_resources", """{"layoutXmlPath": "$path"}""").error!!.substringBefore(':')

    assertEquals("Failed to find VirtualFile for layout path", error("${tmp.root}/app/missing.xml"))
    File(tmp.root.parentFile, "outside.xml").apply { writeText("<x/>"); deleteOnExit() }
    assertEquals("Failed to find Module for layout file", error("${tmp.root.parent}/outside.xml"))
    assertEquals("Module is not an Android module (missing AndroidFacet).", error("${tmp.root}/plain/build.gradle.kts"))
  }
}
