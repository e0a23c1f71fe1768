/*
 * Shows a Swing dialog that hosts a Compose panel with one tab per provider type. The panel lists
 * the enabled providers of the chosen type and their model ids, and for the local type it also
 * offers a server URL field. typeOf sorts each provider into a type, and the settings view filters
 * by it. Applying a URL writes a system property and bumps a counter that keys each provider's
 * model loading, so the lists are fetched again.
 */
package com.android.studio.ml.modelproviders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.local.LOCAL_MODELS_URL_PROPERTY
import com.android.studio.ml.backends.local.LocalModelsProvider
import com.android.studio.ml.backends.local.localModelsUrl
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.project.Project
import javax.swing.JDialog
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

sealed interface OpenProviderSettings {
  data class WithProviderType(val type: ProviderType) : OpenProviderSettings
}

/** The enabled providers of each type with their models. */
object ModelProviderConfigurable {
  fun openSettings(project: Project, open: OpenProviderSettings) {
    val type = (open as OpenProviderSettings.WithProviderType).type
    JDialog().apply {
      title = "Model providers — ${project.name}"
      contentPane.add(ComposePanel().apply { setContent { ModelProviderSettings(type) } })
      setSize(480, 420)
      setLocationRelativeTo(null)
      isVisible = true
    }
  }

  /**
   * Only LocalModelsProvider instances count as LOCAL; every other provider is REMOTE.
   */
  fun typeOf(provider: ModelProvider) = if (provider is LocalModelsProvider) ProviderType.LOCAL else ProviderType.REMOTE
}

@Composable
fun ModelProviderSettings(initialType: ProviderType) {
  // type and reloads survive recomposition; the URL field starts from localModelsUrl() once and
  // then keeps the user's edits.
  var type by remember { mutableStateOf(initialType) }
  var reloads by remember { mutableIntStateOf(0) }
  val url = rememberTextFieldState(localModelsUrl())
  Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      for (each in ProviderType.entries) {
        // The selected type is drawn in normal text colour and the others in link colour; clicking
        // one switches type and recomposes the list below.
        Text(each.label, Modifier.selectable(each == type) { type = each }, color = if (each == type) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.link)
      }
    }
    if (type == ProviderType.LOCAL) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Server URL")
        TextArea(url, Modifier.width(240.dp))
        // The trimmed text goes into the system property, and incrementing reloads changes a
        // produceState key, so each provider's model list is requested again.
        DefaultButton({ System.setProperty(LOCAL_MODELS_URL_PROPERTY, url.text.toString().trim()); reloads++ }) { Text("Apply") }
      }
    }
    val providers = ModelProvider.enabledProviders().filter { ModelProviderConfigurable.typeOf(it) == type }
    if (providers.isEmpty()) Text("No ${type.label} model providers.")
    for (provider in providers) {
      // Restarts whenever provider or reloads changes and shows the loading text until the first
      // answer; an exception becomes an error line and an empty list becomes "No models.".
      val models by produceState("Loading models…", provider, reloads) {
        value = runCatching { provider.models().joinToString("\n") { it.id }.ifEmpty { "No models." } }
          .getOrElse { "Can't list the models: ${it.message}" }
      }
      Text(provider.displayName(), style = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.Bold))
      // A provider still onboarding gets a sign-in hint, but its models are still requested.
      if (provider.getState() is ModelProvider.State.Onboarding) Text("Sign in to use its models.")
      Text(models)
    }
  }
}
