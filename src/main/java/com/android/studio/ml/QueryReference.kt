package com.android.studio.ml

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/** Something the user names with `@` in a query; [promptString] goes to the model. */
interface QueryReference {
  val displayName: String
  val icon: KeyedIcon?
  val promptString: String
  val category: Category

  enum class Category { PREVIEW }
}

class PsiElementQueryReference(
  override val displayName: String,
  val elementPointer: SmartPsiElementPointer<PsiElement>,
  override val icon: KeyedIcon?,
  override val promptString: String,
  override val category: QueryReference.Category,
) : QueryReference

/** Offers the references whose names match what the user typed after `@`. */
interface ModelAgnosticReferenceLookupProvider {
  suspend fun getReferencesByPrefix(prefix: String, project: Project, filter: (QueryReference) -> Boolean, maxReferences: Int): List<QueryReference>

  companion object {
    val EP_NAME = ExtensionPointName<ModelAgnosticReferenceLookupProvider>("com.android.studio.ml.referenceLookupProvider")

    fun getProviders(): List<ModelAgnosticReferenceLookupProvider> = EP_NAME.extensionList

    /** The references of every registered provider that match [prefix]. */
    suspend fun getReferences(project: Project, prefix: String): List<QueryReference> =
      getProviders().flatMap { it.getReferencesByPrefix(prefix, project, { true }, 10) }
  }
}
