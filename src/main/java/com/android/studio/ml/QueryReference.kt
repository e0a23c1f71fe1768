package com.android.studio.ml

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/** Something the user names with `@` in a query; its [promptString] goes to the model with the query. */
interface QueryReference {
  val displayName: String
  val icon: KeyedIcon?
  val promptString: String
  val category: Category

  enum class Category { PREVIEW }
}

/** A reference to a code element, such as a preview function. */
class PsiElementQueryReference(
  override val displayName: String,
  val elementPointer: SmartPsiElementPointer<PsiElement>,
  override val icon: KeyedIcon?,
  override val promptString: String,
  override val category: QueryReference.Category,
) : QueryReference

/** Offers the references whose names match what the user typed after `@`, whichever model answers. */
interface ModelAgnosticReferenceLookupProvider {
  /** At most [maxReferences] references matching [prefix]. */
  suspend fun getReferencesByPrefix(prefix: String, project: Project, filter: (QueryReference) -> Boolean, maxReferences: Int): List<QueryReference>

  companion object {
    val EP_NAME = ExtensionPointName<ModelAgnosticReferenceLookupProvider>("com.android.studio.ml.referenceLookupProvider")

    /** The providers that plugin.xml registers. */
    fun getProviders(): List<ModelAgnosticReferenceLookupProvider> = EP_NAME.extensionList
  }
}
