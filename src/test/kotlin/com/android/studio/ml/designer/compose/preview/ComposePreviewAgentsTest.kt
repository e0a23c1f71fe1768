package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.standIn
import com.android.studio.ml.designer.compose.preview.agents.ChangeUIAgent
import com.android.studio.ml.designer.compose.preview.agents.MigrateLayoutToComposePlanner
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FONTS_URL_PROPERTY
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FindMaterialSymbolsTool
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposePreviewDataKeys
import com.android.tools.idea.compose.preview.composePreviewPanel
import com.android.tools.idea.material.icons.metadata.MaterialIconsMetadata
import com.android.tools.idea.material.icons.metadata.MaterialMetadataIcon
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.ScriptedModel
import com.google.studiobot.ui.TestModels
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryViewModel
import com.google.studiobot.ui.call
import com.google.studiobot.ui.group
import com.google.studiobot.ui.say
import com.google.studiobot.ui.scripted
import com.google.studiobot.ui.write
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VfsUtil
import java.awt.Point
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.SYMBOLS_FOLDER_PROPERTY

class ComposePreviewAgentsTest {
  /**
   * Each test gets its own root folder, so project files never leak between tests.
   */
  @get:Rule val tmp = TemporaryFolder()

  private fun project(): Project = createAndroidProject(tmp.root).also { project ->
    fun write(path: String, text: String) = tmp.root.write("app/src/main/java/com/example/$path", text)
    // CardPreview reaches Card in Card.kt, and through it LibPreview in lib. It also reaches
    // Secret in the excluded folder, which lets the prompt's file list show both reach and
    // exclusion.
    write("CardScreen.kt", "package com.example\n@Preview @Composable fun CardPreview() { Column { Card(); Secret() } }")
    write("Card.kt", "package com.example\n@Composable fun Card() { LibPreview() }")
    write("secret/Secret.kt", "package com.example.secret\n@Composable fun Secret() { Text(\"s\") }")
    // With sharing off, createUserPrompt throws IllegalStateException, as the change-UI test
    // checks.
    ContextSharingSettingsProvider.setContextSharingAllowed(project, true)
  }

  private fun event(project: Project, name: String = "CardScreen.kt"): AnActionEvent {
    // Passing true refreshes the virtual file system, so files written moments ago are found.
    val file = VfsUtil.findFile(tmp.root.toPath().resolve("app/src/main/java/com/example/$name"), true)!!
    // single() requires the file to hold exactly one preview. The 4x4 image stands in for the
    // render and reaches the model as image/png.
    val data = mapOf(ComposePreviewDataKeys.PREVIEW_ELEMENT.name to AnnotationFilePreviewElementFinder.findPreviewElements(project, file).single(),
      ComposePreviewDataKeys.RENDERED_IMAGE.name to BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB))
    // Data keys are looked up by name. Any key not in the map yields null.
    return AnActionEvent(project) { data[it] }
  }

  /** Performs [action] with [model] active; the query its run sent. */
  private fun perform(project: Project, action: AnAction, model: ScriptedModel = scripted()): String {
    // The scripted model is selected under the first registered provider, so the action's run
    // talks to it.
    ActiveModelProvider.instance.select(ModelProvider.EP_NAME.extensionList.first(), model)
    val conversations = ConversationManager.getInstance(project).conversations
    // The size before the action lets the wait below tell when a new conversation exists.
    val before = conversations.size
    action.actionPerformed(event(project))
    // Waits up to 500 times 20 ms, about 10 seconds. Each pass sleeps only while there is no new
    // conversation, the last one is still running, or the model has no request yet. It never fails
    // by itself; single() below fails if the wait ran out.
    repeat(500) { if (conversations.size == before || conversations.last().isRunning || model.requests.isEmpty()) Thread.sleep(20) }
    // The last content of the only request is the query the action built.
    return model.requests.single().contents.last().text!!
  }

  @Test
  fun changeUiSendsImageAndReachedFilesIfSharingIsOn() {
    val project = project()
    // Answers the input dialog the action opens.
    Messages.testInput = { "Make the title red" }
    val model = scripted()
    assertEquals("Target Function: CardPreview\nUser Request: Make the title red", perform(project, GeminiStudioBotActionFactory().changeUIAction()!!, model))
    val request = model.requests.single()
    assertEquals("image/png", request.contents.last().blobs.single().mimeType)
    // Keeps the first line of each "File ..." context text and takes its last path segment. For
    // example, ".../CardScreen.kt:" becomes "CardScreen.kt:".
    val files = request.contents.mapNotNull { it.text?.takeIf { text -> text.startsWith("File ") }?.lineSequence()?.first()?.substringAfterLast('/') }
    // The list follows the calls from CardPreview into lib. Secret.kt is missing because
    // .aiexclude blocks it even though the preview reaches it.
    assertEquals(listOf("CardScreen.kt:", "Card.kt:", "Lib.kt:"), files)
    // A preview in an excluded file is sent without the file.
    val hidden = ChangeUIAgent.createUserPrompt(project, ComposePreviewActionContext.from(event(project, "secret/Hidden.kt"))!!, "Blue")
    assertEquals(emptyList(), hidden.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files })
    ContextSharingSettingsProvider.setContextSharingAllowed(project, false)
    // The same prompt fails once sharing has been turned off.
    assertFailsWith<IllegalStateException> { ChangeUIAgent.createUserPrompt(project, ComposePreviewActionContext.from(event(project))!!, "Blue") }
  }

  @Test
  fun factoryActionsStartTheirAgents() {
    val project = project()
    val factory = GeminiStudioBotActionFactory()
    // A real 2x2 PNG on disk, so the screenshot action has an image to read.
    val shot = tmp.newFile("shot.png").also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
    // Dialogs whose prompt mentions a screenshot get the image path. All others get the text
    // "Bigger".
    Messages.testInput = { if ("screenshot" in it) shot.path else "Bigger" }
    // The clicked point, x=3 and y=4, is appended to the user's request.
    assertTrue("Bigger\nChange only the component at x=3, y=4" in perform(project, factory.changeSubComponentAction(Point(3, 4))!!))
    assertTrue("preview CardPreview that visual_lint" in perform(project, factory.fixVisualLintIssuesAction("a.CardScreenKt.CardPreview")!!))
    assertTrue("render_compose_preview reports" in perform(project, factory.fixComposeRenderIssueAction()!!))
    assertTrue("looks like the screenshot" in perform(project, factory.screenshotToCodeAction()!!))
    // The preview generator names the current file at the end of its query.
    assertTrue(perform(project, factory.createPreviewGenerator()!!).endsWith("CardScreen.kt."))
    // The action group's children come first, then the drop-down's. "Change UI" is in both, so it
    // appears twice.
    assertEquals(listOf("Change UI", "Generate previews for this file", "Fix render issues", "Screenshot to code", "Change this component", "Change UI"),
      (factory.previewAgentsActionGroup()!!.getChildren(null) + factory.previewAgentsDropDownAction(Point())!!.getChildren(null)).map { it.templateText })
  }

  @Test
  fun fixRenderIssuesInThePanelOfAFailingPreview() {
    val project = project()
    val panel = composePreviewPanel(project)
    // Child 0 is a scroll pane around the list of previews. Child 2 holds the buttons.
    val list = (panel.getComponent(0) as JScrollPane).viewport.view as JList<*>
    // Selects the list entry whose text ends in ".CrashPreview".
    list.selectedIndex = (0 until list.model.size).first { "${list.model.getElementAt(it)}".endsWith(".CrashPreview") }
    val fix = (panel.getComponent(2) as JPanel).components.map { it as JButton }.first { it.text == "Fix render issues" }
    // perform fires an AnAction, so the button click is wrapped in one. The query targets the
    // selected CrashPreview, not the CardPreview in the event that perform passes.
    assertEquals("Target Function: CrashPreview\nUser Request: Fix the errors that render_compose_preview reports for this preview.",
      perform(project, object : AnAction() { override fun actionPerformed(e: AnActionEvent) = fix.doClick() }))
  }

  @Test
  fun plannerHandsOverToTheMigrationAgent() = runBlocking {
    val project = project()
    val layout = File(tmp.root, "app/src/main/res/layout/activity_main.xml").path
    // Replies in script order: a call on a missing file answered by a question, then a call on the
    // real layout whose nested run answers "Migrated", then two more replies.
    val model = scripted(
      call("migrate_layout_agent", """{"xmlPath": "${tmp.root}/none.xml"}"""), say("Which layout?"),
      call("migrate_layout_agent", """{"xmlPath": "$layout"}"""), say("Migrated"), say("Started"), say("Next step"),
    )
    // The planner's first run uses up only the first call and the question, so its content is just
    // "Which layout?".
    val started = MigrateLayoutToComposePlanner(project).run(InvocationContext(project, model), MigrateLayoutToComposePlanner.createUserPrompt(project))!!
    assertEquals("Which layout?", started.toList().joinToString { (it as Content.TextContent).text })
    // Later turns are typed in the tool window.
    val viewModel = TrajectoryViewModel(project, CoroutineScope(Dispatchers.Default), TestModels(listOf(group("Test", model))))
    // Submits a query, then suspends until the view model stops generating.
    suspend fun ask(query: String) = viewModel.onEvent(TrajectoryEvent.SubmitQuery(query)).also { viewModel.state.first { !it.isGenerating } }
    ask("Yes")
    val calls = ConversationManager.getInstance(project).conversations.single().trajectory.timelineSteps.filterIsInstance<ToolCallStep>()
    // The failed first call has a null status. The second call returns the sub-agent's answer,
    // "Migrated".
    assertEquals(listOf(null, "Migrated"), calls.map { it.response!!.status })
    // The sub-agent's own trajectory is kept on the tool call step's payload.
    val nested = (calls[1].payload as SubAgentPayload).trajectory!!.timelineSteps
    assertEquals("Migrate the layout $layout to Compose.", nested.filterIsInstance<UserQueryStep>().single().text)
    ask("Go on")
    // By the "Go on" turn, the model's system instruction is the migration agent's.
    assertTrue("You migrate one Android XML layout" in model.requests.last().system!!)
    // The hand-off leaves two conversations in the project.
    assertEquals(2, ConversationManager.getInstance(project).conversations.size)
  }

  @Test
  fun searchScoresAndDeduplicates() {
    fun icon(name: String, vararg tags: String) = MaterialMetadataIcon(name, tags.toList())
    // "home" is listed twice to show that duplicates are removed.
    val metadata = MaterialIconsMetadata(listOf(icon("car"), icon("cottage", "homestead"), icon("homework"), icon("house", "home"), icon("home", "house"), icon("home")))
    val search = { keywords: List<String> -> FindMaterialSymbolsTool.Handler.parseAndSearch(metadata, keywords).map { it.first.name to it.second } }
    // "HOME" matches regardless of case. home scores 5, homework 3, house 3 through its tag,
    // cottage 1 through "homestead", and car matches nothing. The duplicate home shows once.
    assertEquals(listOf("home" to 5, "homework" to 3, "house" to 3, "cottage" to 1), search(listOf("HOME")))
    // No keywords yields no results rather than every icon.
    assertEquals(emptyList(), search(emptyList()))
  }

  @Test
  fun materialSymbolTools() = runBlocking {
    System.setProperty(SYMBOLS_FOLDER_PROPERTY, "stubs/standin/material-symbols")
    standIn.pointSettingsAtIt()
    val project = project()
    // "Settings" and "gear" together give settings a score of 8 and settings_applications a score
    // of 6.
    assertEquals("""[{"name":"settings","tags":["gear","options"],"score":8},{"name":"settings_applications","tags":["gear","app"],"score":6}]""",
      project.callTool("find_material_symbols_tool", """{"keywords": ["Settings", "gear"]}""", tools = listOf(FindMaterialSymbolsTool())).status)
    val model = scripted(
      call("find_material_symbols_tool", """{"keywords": ["gear"]}"""), call("download_material_symbol_tool", """{"name": "settings", "format": "xml"}"""), say("Icon"),
    )
    val search = """{"query": "A gear", "format": "xml"}"""
    // material_symbol_search runs an internal agent with the scripted model, and the tool's result
    // is that agent's final reply.
    assertEquals("Icon", project.callTool("material_symbol_search", search, model = model).status)
    // The internal agent's first request offers it both symbol tools.
    assertTrue(model.requests[0].tools.containsAll(listOf("find_material_symbols_tool", "download_material_symbol_tool")))
    // The third request carries the download's result, which holds the XML vector text.
    assertTrue("""android:translateY="960.0"""" in model.requests[2].contents.last().functionResponses.single().response)
    // Every request to this model throws, and the tool reports the failure wrapped in an
    // internal-agent error.
    val failed = project.callTool("material_symbol_search", search, model = ScriptedModel { error("model failed") }).error!!
    assertTrue(failed.startsWith("Error running internal agent: The model could not answer: model failed"))
    System.setProperty(FONTS_URL_PROPERTY, "${standIn.url}/none")
    assertEquals("Failed to download metadata. Status code: 404", project.callTool("find_material_symbols_tool", """{"keywords": ["home"]}""", tools = listOf(FindMaterialSymbolsTool())).error)
    standIn.pointSettingsAtIt()
    // runBlocking returns its last value, and JUnit needs test methods that return void, so the
    // lambda ends with Unit.
    Unit
  }
}
