/*
 * Offers Compose previews as references the assistant chat can attach, matched against a typed
 * prefix. It takes one snapshot of the project's preview map, keeps definitions whose display name
 * matches the prefix, and then builds each reference inside a read action. To build a reference,
 * it resolves the definition's function and annotation pointers and places their source and file
 * path in a prompt. Definitions whose pointers no longer resolve are skipped.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.PsiElementQueryReference
import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.compose.preview.service.PreviewDefinitionProvider
import com.android.tools.idea.flags.StudioFlags
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.first

class PreviewReferenceProvider : ModelAgnosticReferenceLookupProvider {

  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> {
    // With the flag off, no previews are offered at all, whatever the prefix.
    if (!StudioFlags.COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED.get()) {
      return emptyList()
    }

    val manager = project.service<PreviewDefinitionProvider>()

    // first() suspends until the flow emits and uses only that one value, and flatten merges the
    // per-key lists into a single list.
    val previewDefinitions = manager.previews.first().values.flatten()

    // The false argument makes matching case-insensitive, so "dark" matches "DarkModePreview".
    val matcher = CamelHumpMatcher(prefix, false)

    // The caller's filter and the limit apply to the built references, so excluded and stale
    // entries don't take up places.
    val filteredPreviews =
      previewDefinitions.filter { matcher.prefixMatches(it.displayName) }

    // Reading PSI elements, their text and their containing file needs read access, so the whole
    // build runs inside this read action.
    return readAction {
      // Because this is a lazy sequence, pointers are resolved only until maxReferences results
      // pass the filter, and later definitions are never touched.
      filteredPreviews.asSequence().mapNotNull { previewDefinition ->
        ProgressManager.checkCanceled()
        // A pointer gives null once its element is gone, and such a definition yields no
        // reference.
        val functionElement = previewDefinition.functionPointer.element ?: return@mapNotNull null
        val annotationElement =
          previewDefinition.annotationPointer.element ?: return@mapNotNull null
        val annotationText = annotationElement.text
        val functionText = functionElement.text
        val path = functionElement.containingFile.virtualFile.path

        val promptString =
          """
          The following Composable Preview is defined in `$path`:
          ```kotlin
          $annotationText
          $functionText
          ```
          remember you can use render tool to get an image of this preview
          """
            .trimIndent()

        // A new smart pointer is made to the resolved function, so the reference can still find it
        // after later edits.
        PsiElementQueryReference(
          displayName = previewDefinition.displayName,
          elementPointer = SmartPointerManager.createPointer<PsiElement>(functionElement),
          icon = KeyedIcon(SmlIconsCompose.composableFunction),
          promptString = promptString,
          category = QueryReference.Category.PREVIEW,
        )
      }.filter(filter).take(maxReferences).toList()
    }
  }
}
