/*
 * Shared building blocks for timeline tool calls: a plain row, a header with a collapse chevron,
 * an image preview, and the read-file permission prompt with its later status. The two permission
 * composables watch the same approval flow. The panel shows allow and deny links only while the
 * state is ASK. The label shows the answer only once the state holds an answer other than ASK. So
 * at most one of them is visible.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.aiplugin.agents.tools.read.ReadFileToolHandlerV1
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

private fun message(key: String) = SmlBundle.message("sml.studiobot.timeline.agent.tool.permission.$key")

@Composable
fun SingleLineToolCall(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
  Row(modifier, Arrangement.spacedBy(4.dp), Alignment.CenterVertically, content)

/** A header row whose chevron shows or hides [content]. */
@Composable
fun SimpleToolCall(
  icon: @Composable (Modifier) -> Unit,
  collapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  header: @Composable () -> Unit,
  content: @Composable () -> Unit,
) = Column(modifier, Arrangement.spacedBy(4.dp)) {
  SingleLineToolCall {
    icon(Modifier)
    header()
    // The chevron points down while collapsed, and its description names the action a click
    // performs.
    val chevron = if (collapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp
    Icon(chevron, if (collapsed) "Expand" else "Collapse", Modifier.clickable { onCollapsedChange(!collapsed) })
  }
  // Content leaves composition when collapsed, so its remembered state is lost. The collapsed flag
  // itself belongs to the caller.
  if (!collapsed) content()
}

@Composable
fun ImagePreview(image: Attachment.Image, modifier: Modifier = Modifier) {
  // Only a loaded painter draws; every other load state shows nothing. Height is capped at 240 dp,
  // while width follows the modifier.
  when (val painter = image.painter.collectAsState().value) {
    is LoadablePainter.Loaded -> Image(painter.painter, image.path.fileName.toString(), modifier.heightIn(max = 240.dp))
  }
}

@Composable
fun PermissionApprovalPanel(toolHandler: ReadFileToolHandlerV1) {
  if (toolHandler.approval.collectAsState().value == SimplePermissionState.ASK) {
    SingleLineToolCall {
      Text(message("ask"))
      // Each link reports the answer to the handler, and the panel hides once approval leaves ASK.
      Link(message("allow"), { toolHandler.onApproval(true) })
      Link(message("deny"), { toolHandler.onApproval(false) })
    }
  }
}

@Composable
fun PermissionStatusLabel(toolHandler: ReadFileToolHandlerV1) {
  // Returns early on null or ASK, so nothing is drawn until an answer exists.
  val answer = toolHandler.approval.collectAsState().value?.takeIf { it != SimplePermissionState.ASK } ?: return
  Text(" · " + message(if (answer == SimplePermissionState.APPROVED) "allowed" else "denied"),
    color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor)
}
