/*
 * Renders the timeline entry for a read-file tool call. ReadFileTool collects the handler's state
 * flow and picks between two layouts. When a completed read carries image bytes, it shows an
 * expandable entry with a decoded preview. Otherwise it shows a compact single-line row whose verb
 * switches to the failure text on error. Both layouts use HeaderFileInfo for the file link, line
 * range and permission label, and place the permission approval panel beneath, while
 * rememberToolLinkStyle recolours the theme's link style.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.getDisplayFileName
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.read.ReadFileHandlerState
import com.google.aiplugin.agents.tools.read.ReadFileToolHandlerV1
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

@Composable
internal fun ReadFileTool(
  toolHandler: ReadFileToolHandlerV1,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  val filePath = toolHandler.args.absolutePath
  // default to expanded on images
  val handlerState by toolHandler.state.collectAsState()
  // Copied into a plain local because a delegated local property cannot be smart-cast, and the
  // checks below need to narrow it to Read or Restored.
  val currentState = handlerState
  // True only for a Read state with a non-null blob; every other state, including a Read without a
  // blob, takes the single-line branch.
  val hasImage = currentState is ReadFileHandlerState.Read && currentState.blob != null
  // Reset when the image arrives, which is after the first frame while the read runs; after that
  // the preview keeps whatever the user toggled.
  var collapsed by remember(hasImage) { mutableStateOf(!hasImage) }
  // Because collapsed starts as !hasImage, this branch always begins expanded, so the image is
  // visible until the user collapses it.
  if (hasImage) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      SimpleToolCall(
        { iconModifier -> Icon(AllIconsKeys.Actions.Preview, contentDescription = null, modifier = iconModifier) },
        collapsed,
        { collapsed = it },
        modifier,
        { DisableSelection { HeaderFileInfo(filePath, toolHandler, (handlerState as? ReadFileHandlerState.Read)?.fileInfo, projectProvider) } },
      ) {
        if (currentState is ReadFileHandlerState.Read) {
          currentState.blob?.let { blob ->
            val image = runCatching {
              // The Loaded painter keeps both the decoded bitmap and the raw bytes; any decode
              // failure is caught by runCatching and turned into null.
              LoadablePainter.Loaded(BitmapPainter(blob.data.decodeToImageBitmap()), blob.data)
            }.getOrNull()
            // Bytes that fail to decode produce no preview at all, but the header and the
            // permission panel still render.
            if (image != null) {
              // The painter goes into a fresh MutableStateFlow that already holds the Loaded
              // value, so the attachment starts in its loaded state.
              ImagePreview(Attachment.Image(
                Paths.get(filePath),
                MutableStateFlow(image),
              ), Modifier.padding(horizontal = 8.dp))
            }
          }
        }
      }
      // The approval panel sits below the call in both layouts, so a pending permission request is
      // shown whether or not an image exists.
      PermissionApprovalPanel(toolHandler)
    }
  } else {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      SingleLineToolCall(modifier = modifier) {
        // Failure covers a live Error state or a Restored entry whose recorded status is anything
        // other than OK; any other state uses the normal verb.
        val hasError = currentState is ReadFileHandlerState.Error ||
                (currentState is ReadFileHandlerState.Restored &&
                  currentState.status != Response.ToolExecutionStatus.OK)
        ToolIconAndTitle(
          AllIconsKeys.Actions.Preview,
          if (hasError) SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb.failed") else SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb"),
          true,
          compact = true,
        )

        // Make content not selectable.
        DisableSelection {
          // fileInfo is non-null only in the Read state, so the file icon appears only after a
          // successful read.
          HeaderFileInfo(filePath, toolHandler, (handlerState as? ReadFileHandlerState.Read)?.fileInfo, projectProvider)
        }
      }
      PermissionApprovalPanel(toolHandler)
    }
  }
}

@Composable
private fun HeaderFileInfo(
  filePath: String,
  toolHandler: ReadFileToolHandlerV1,
  fileInfo: ToolFileInfo?,
  projectProvider: ProjectProvider
) {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // The 4dp spacer is added only together with an icon, so a missing icon leaves no leading gap.
    fileInfo?.icon?.let { icon ->
      KnownIcon(icon)
      Spacer(modifier = Modifier.width(4.dp))
    }
    // Use custom link style with theme's content color
    val toolLinkStyle by rememberToolLinkStyle()

    Link(
      text = getDisplayFileName(filePath, projectProvider.project),
      onClick = toolHandler.onFileClick,
      textStyle = JewelTheme.typography.medium,
      style = toolLinkStyle,
    )
    if (toolHandler.args.startLine != -1) {
      val lineRangeText =
        if (toolHandler.args.startLine != toolHandler.args.endLine) {
          if (toolHandler.args.endLine != -1) {
            " lines ${toolHandler.args.startLine}-${toolHandler.args.endLine}"
          } else {
            " line ${toolHandler.args.startLine} and on"
          }
        } else {
          " line ${toolHandler.args.startLine}"
        }

      Text(
        text = lineRangeText,
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
        style = JewelTheme.typography.medium,
      )
    }
    // The permission status label always comes last in the row, after the link and any range text.
    PermissionStatusLabel(toolHandler)
  }
}

@Composable
private fun rememberToolLinkStyle(): State<LinkStyle> {
  val baseStyle = JewelTheme.linkStyle
  val contentColor = JewelTheme.contentColor

  // Link colors follow the content color, keeping the theme's pressed and hovered colors
  val toolLinkColors = LinkColors(
    contentColor,
    contentColor,
    contentColor,
    baseStyle.colors.contentPressed,
    baseStyle.colors.contentHovered,
    contentColor,
  )
  // Only the colours change; metrics, icons and underline behaviour come straight from the theme's
  // link style.
  val newStyle = LinkStyle(
    colors = toolLinkColors,
    metrics = baseStyle.metrics,
    icons = baseStyle.icons,
    underlineBehavior = baseStyle.underlineBehavior,
  )
  // rememberUpdatedState keeps a single State object and writes each recomposition's new style
  // into it, so a change in theme or content colour reaches the link.
  return rememberUpdatedState(newStyle)
}
