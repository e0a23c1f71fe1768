package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.QueryReference
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PreviewReferenceProviderTest {
  @get:Rule val tmp = TemporaryFolder()
  private val project by lazy { createAndroidProject(tmp.root) }

  private suspend fun lookup(prefix: String, max: Int = 10) =
    ModelAgnosticReferenceLookupProvider.getProviders().flatMap { it.getReferencesByPrefix(prefix, project, { true }, max) }

  @Test
  fun `the registered provider offers matching previews with their source`() = runTest {
    val reference = lookup("GrPr").single()

    assertEquals("GreetingPreview - Short", reference.displayName)
    assertEquals(QueryReference.Category.PREVIEW, reference.category)
    // Compared line by line without indentation, which the function's own text sets.
    assertEquals(
      """
      The following Composable Preview is defined in `${tmp.root}/app/src/main/java/com/example/Previews.kt`:
      ```kotlin
      @Preview(name = "Short", showBackground = true)
      @Preview(name = "Short", showBackground = true)
      @Composable
      fun GreetingPreview() {
        Column {
          Greeting("Android")
          Text(stringResource(R.string.greeting))
        }
      }
      ```
      remember you can use render tool to get an image of this preview
      """.lines().map(String::trim).filter(String::isNotEmpty),
      reference.promptString.lines().map(String::trim),
    )
  }

  @Test
  fun `prefixes match by camel humps from the start`() = runTest {
    assertEquals(listOf("LongTextPreview"), lookup("ltp").map { it.displayName })
    assertEquals(listOf("NestedPreview"), lookup("nest").map { it.displayName })
    assertEquals(emptyList(), lookup("Preview"))
    assertEquals(2, lookup("", max = 2).size)
  }

  @Test
  fun `no references while the flag is off`() = runTest {
    System.setProperty("COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED", "false")
    try {
      assertEquals(emptyList(), lookup("GrPr"))
    } finally {
      System.clearProperty("COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED")
    }
  }
}
