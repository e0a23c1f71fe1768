package com.android.studio.ml.designer.compose.preview

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import java.io.File

/**
 * An Android-like project: module `app` (manifest, resources, previews, an `.aiexclude`) that depends
 * on the Android module `lib` (no ui-tooling), and `plain`, a module without a manifest.
 */
fun createAndroidProject(root: File): Project {
  fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent())
  write("settings.gradle.kts", """include(":app", ":lib", ":plain")""")
  write("app/build.gradle.kts", """
    dependencies {
      implementation(project(":lib"))
      debugImplementation("androidx.compose.ui:ui-tooling")
    }""")
  write("app/src/main/AndroidManifest.xml", """<manifest xmlns:android="http://schemas.android.com/apk/res/android"><application android:theme="@style/AppTheme"/></manifest>""")
  write("app/src/main/res/values/themes.xml", """<resources><style name="AppTheme" parent="Base.AppTheme"/></resources>""")
  write("app/src/main/res/values/base.xml", """<resources><style name="Base.AppTheme" parent="Theme.Material3.DayNight"/></resources>""")
  write("app/src/main/res/values/styles.xml", """
    <resources>
      <style name="Widget.App.Title" parent="TextAppearance.Material3.TitleLarge"/>
      <style name="Widget.App.Title.Big"/>
    </resources>""")
  write("app/src/main/res/values/strings.xml", """<resources><string name="greeting">Hello from resources</string></resources>""")
  write("app/src/main/res/layout/activity_main.xml", """<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"><TextView android:id="@+id/title"/></LinearLayout>""")
  write("app/src/main/java/com/example/Previews.kt", """
    package com.example

    // A comment with { an unbalanced brace
    @Composable
    fun Greeting(name: String) {
      Text(text = "Hello ${'$'}name!")
    }

    @Preview(name = "Short", showBackground = true)
    @Composable
    fun GreetingPreview() {
      Column {
        Greeting("Android")
        Text(stringResource(R.string.greeting))
      }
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
    }

    class Outer {
      class Inner {
        @Preview @Composable fun DeepPreview() { Text("Deep") }
      }
    }""")
  write("app/.aiexclude", "# kept from the model\nsecret/")
  write("app/src/main/java/com/example/secret/Hidden.kt", "package com.example.secret\n\n@Preview @Composable fun HiddenPreview() { Text(\"x\") }")
  write("lib/build.gradle.kts", "dependencies {}")
  write("lib/src/main/AndroidManifest.xml", "<manifest/>")
  write("lib/src/main/res/values/colors.xml", """<resources><color name="brand">#FF3DDC84</color></resources>""")
  write("lib/src/main/java/Lib.kt", "@Preview @Composable fun LibPreview() { Text(\"lib\") }")
  write("plain/build.gradle.kts", "")
  write("plain/src/main/kotlin/Plain.kt", "@Preview @Composable fun PlainPreview() { Text(\"plain\") }")
  return ProjectImpl(root.toPath())
}

private object NoModel : ModelApi {
  override val id = "none"

  override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message =
    error("not called")
}

/** Runs a call of the registered tool [name] as the agent loop does; the step keeps its handler. */
suspend fun Project.callTool(name: String, args: String, step: ToolCallStep = ToolCallStep(name, args)): Response =
  ToolCallProcessor.createFrom(AgentConfiguration(tools = ToolsProvider.getTools(this).toList()), false, this)
    .execute(step, InvocationContext(this, NoModel))
