// Stand-in for the host's New Project Wizard: its gradient, its list cell, and a dialog that lists
// the project entries (here the one "Create with AI" entry), shows the chosen entry's panel, and on
// Finish creates the project in a new folder beside the open one and starts the entry's agent there.
// The attach button opens a file chooser for images.
package com.android.tools.idea.npw.project

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.npa.entry.AiListCell
import com.android.studio.ml.npa.entry.AiProjectEntryModel
import com.android.studio.ml.npa.entry.AiRightPanel
import com.android.studio.ml.npa.startNewProjectAgent
import com.android.tools.adtui.compose.StudioTheme
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment.isHeadless
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Path
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** A CSS-style linear gradient at [angle] degrees (0 points up, clockwise), its line [sizeMultiple] times as long as the painted area's. */
class CssGradientBrush(
  private val angle: Double,
  private val stopColors: List<Color>,
  private val stopProportion: List<Float>,
  private val sizeMultiple: Float,
) : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val radians = Math.toRadians(angle)
    val direction = Offset(sin(radians).toFloat(), -cos(radians).toFloat())
    val half = (abs(size.width * direction.x) + abs(size.height * direction.y)) / 2 * sizeMultiple
    return LinearGradientShader(size.center - direction * half, size.center + direction * half, stopColors, stopProportion)
  }
}

@Composable
fun ProjectEntryListCell(name: String, icon: IconKey, isSelected: Boolean, isFocused: Boolean) {
  val background = if (isSelected) JewelTheme.globalColors.selectionBackground else Color.Transparent
  Row(Modifier.width(260.dp).background(background, RoundedCornerShape(4.dp)).padding(12.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, Modifier.padding(end = 8.dp))
    Text(name)
  }
}

object NewProjectWizard {
  /** Without a display, the images that the file chooser gives (none: cancelled). */
  @Volatile var testChosenImages = emptyList<File>()

  /** The attach button's file chooser for images; the chosen ones are attached as pasted ones are. */
  fun attachImages(entry: AiProjectEntryModel, scope: CoroutineScope) {
    val files = if (isHeadless()) testChosenImages else JFileChooser().run {
      isMultiSelectionEnabled = true
      fileFilter = FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "webp")
      if (showOpenDialog(null) == JFileChooser.APPROVE_OPTION) selectedFiles.toList() else emptyList()
    }
    entry.addAttachments(object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
      override fun getTransferData(flavor: DataFlavor) = files
    }, null, scope)
  }

  /** Shows the wizard; the project it creates in a new folder beside [near] is handed to [onCreated]. */
  fun show(near: Path, onCreated: (Project) -> Unit) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    val entry = AiProjectEntryModel()
    val parent = near.toAbsolutePath().normalize().parent ?: near
    val dialog = JDialog(null as java.awt.Frame?, "New Project", true)
    fun finish() {
      val model = ActiveModelProvider.instance.model.value ?: return
      val text = entry.textFieldState.text.toString().ifBlank { return }
      scope.launch {
        val location = generateSequence(1) { it + 1 }.map { parent.resolve("MyApplication$it") }.first { !it.toFile().exists() }
        val project = startNewProjectAgent(location, text, entry.imageAttachments.toList(), model, scope)
        dialog.dispose()
        onCreated(project)
      }
    }
    dialog.contentPane = ComposePanel().apply {
      setContent {
        StudioTheme {
          var isSelected by remember { mutableStateOf(false) }
          val activeModel by ActiveModelProvider.instance.model.collectAsState()
          Column(Modifier.padding(12.dp)) {
            Row(Modifier.weight(1f)) {
              Column(Modifier.clickable { isSelected = true }) { AiListCell(isSelected, isSelected) }
              if (isSelected) {
                val providerReady = ModelProvider.enabledProviders().any { it.getState() == ModelProvider.State.Ready }
                AiRightPanel(entry, scope, providerReady, activeModel != null, { attachImages(entry, scope) }, { entry.imageAttachments.removeAt(it) }, { entry.isShowingTip = false })
              }
            }
            OutlinedButton(::finish, Modifier.align(Alignment.End)) { Text("Finish") }
          }
        }
      }
    }
    dialog.setSize(840, 560)
    dialog.isVisible = true
  }
}
