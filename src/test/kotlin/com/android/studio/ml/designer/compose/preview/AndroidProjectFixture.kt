/*
 * Writes a small multi-module Android project into a folder and runs registered tools the way the
 * agent loop runs them. createAndroidProject lays out an app module that depends on lib, a plain
 * module without a manifest, an excluded folder and a root file outside every module, then wraps
 * the folder in a ProjectImpl. The preview tests build their error cases on that layout. callTool
 * builds a ToolCallProcessor over the project's registered tools, or a given list, and runs one
 * step with a scripted model by default.
 */
package com.android.studio.ml.designer.compose.preview

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.scripted
import com.google.studiobot.ui.write
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import java.io.File

/** Android module `app` depends on the Android module `lib` (no ui-tooling); `plain` has no manifest. */
fun createAndroidProject(root: File): Project {
  // trimIndent strips the shared indentation of multi-line sources, so the written Kotlin starts
  // at column 0 and its line numbers match the text.
  fun write(path: String, text: String) = root.write(path, text.trimIndent())
  // Only app gets ui-tooling, and only for debug. lib has none, which the renderer reports for
  // LibPreview.
  write("app/build.gradle.kts", """implementation(project(":lib")); debugImplementation("androidx.compose.ui:ui-tooling")""")
  write("app/src/main/AndroidManifest.xml", "<manifest/>")
  write("app/src/main/res/values/themes.xml", """<resources><style name="AppTheme" parent="Theme.Material3.DayNight"/></resources>""")
  write("app/src/main/res/values/styles.xml", """<resources><style name="Widget.App.Title" parent="TextAppearance.Material3.TitleLarge"/></resources>""")
  write("app/src/main/res/layout/activity_main.xml", """<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"><TextView android:id="@+id/title"/></LinearLayout>""")
  write("app/src/main/java/com/example/Previews.kt", """
    package com.example

    @Composable
    fun Greeting(name: String) {
      Text(text = "Hello ${'$'}name!")
    }

    @Preview(name = "Short")
    @Composable
    fun GreetingPreview() {
      Greeting("Android")
    }

    @Preview
    @Composable
    fun LongTextPreview() {
      Text("This sentence is far too long to fit on the narrow screen of a phone in one line")
    }

    @Preview
    @Composable
    fun CrashPreview() = Column { TODO("draw the header") }

    object Previews {
      @Preview @Composable fun NestedPreview() { Text("Nested") }
    }""")
  // Excludes app's secret/ folder, so Hidden.kt and Secret.kt are blocked from tools and prompts.
  write("app/.aiexclude", "secret/")
  write("app/src/main/java/com/example/secret/Hidden.kt", "package com.example.secret\n@Preview @Composable fun HiddenPreview() { Text(\"x\") }")
  // An empty build file still makes lib a module, and its manifest gives it Android resources such
  // as the brand colour.
  write("lib/build.gradle.kts", "")
  write("lib/src/main/AndroidManifest.xml", "<manifest/>")
  write("lib/src/main/res/values/colors.xml", """<resources><color name="brand">#FF3DDC84</color></resources>""")
  write("lib/src/main/java/Lib.kt", "@Preview @Composable fun LibPreview() { Text(\"lib\") }")
  // plain has a build file but no manifest. Tests expect it to fail compilation or to lack an
  // Android facet.
  write("plain/build.gradle.kts", "")
  write("plain/src/main/kotlin/Plain.kt", "@Preview @Composable fun PlainPreview() { Text(\"plain\") }")
  // A root file that belongs to no module, used for the module-not-found cases.
  write("Outside.kt", "@Preview fun P() {}")
  return ProjectImpl(root.toPath())
}

/** Runs a call of the registered tool [name] as the agent loop does; the step keeps its handler. */
suspend fun Project.callTool(
  name: String, args: String, step: ToolCallStep = ToolCallStep(name, args), model: ModelApi = scripted(), tools: List<Tool<*>> = ToolsProvider.getTools(this).toList(),
): Response = ToolCallProcessor.createFrom(AgentConfiguration(tools = tools), false, this).execute(step, InvocationContext(this, model))
