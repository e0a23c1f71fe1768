/*
 * Builds the Compose UI for the AI entry in a new-project chooser: a list cell for the entry and a
 * right panel that shows either a sign-in page or a prompt editor. The editor works on an
 * AiProjectEntryModel. Its textFieldState holds the prompt, and example chips and dropped text
 * both insert into it at the selection end. Pasted or dropped content that the model accepts goes
 * through canDropOrPaste and then addAttachments, run with the caller's coroutine scope. The drop
 * target writes the model's isShowingDragAndDropUI flag and the overlay reads it, while
 * isShowingTip decides whether the banner is drawn.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.isPasteShortcutPressed
import com.android.studio.ml.bot.ui.compose.components.QueryBoxDragAndDropTarget
import com.android.studio.ml.bot.ui.compose.components.TextAreaImageAttachments
import com.android.studio.ml.bot.ui.compose.timeline.DragAndDropOverlay
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.android.tools.idea.npw.project.CssGradientBrush
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ide.CopyPasteManager
import icons.StudioIconsCompose
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Used for the heading gradient when JewelTheme.isDark is true. It has ten entries, the same count
 * as lightColors and stops, and is passed with them to CssGradientBrush in TextWithGradient.
 */
private val darkColors =
  listOf(
    Color(0xFF3574F0),
    Color(0xFF366ACE),
    Color(0xFF3574F0),
    Color(0xFF955AE0),
    Color(0xFF366ACE),
    Color(0xFF955AE0),
    Color(0xFF366ACE),
    Color(0xFF3574F0),
    Color(0x00000000),
    Color(0x00000000),
  )

/**
 * Theme counterpart of darkColors, picked by TextWithGradient when JewelTheme.isDark is false. It
 * also holds ten entries.
 */
private val lightColors =
  listOf(
    Color(0xFF588CF3),
    Color(0xFF709CF5),
    Color(0xFF588CF3),
    Color(0xFF834DF0),
    Color(0xFF709CF5),
    Color(0xFF834DF0),
    Color(0xFF709CF5),
    Color(0xFF588CF3),
    Color(0x00000000),
    Color(0x00000000),
  )

/**
 * Ascending proportions from 0 to 1, ten values in all, passed as stopProportion next to whichever
 * color list the theme selects. Unlike the color lists, this value is not private.
 */
val stops =
  listOf(0.00f, 0.09f, 0.20f, 0.24f, 0.35f, 0.44f, 0.50f, 0.56f, 0.75f, 1.00f)

/**
 * Draws a 260dp-wide, 3dp-thick horizontal divider with 8dp vertical and 20dp horizontal padding
 * above a standard ProjectEntryListCell. isSelected and isFocused are passed through unchanged.
 */
@Composable
fun AiListCell(isSelected: Boolean, isFocused: Boolean) {
  Column {
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.width(260.dp).padding(vertical = 8.dp, horizontal = 20.dp),
      thickness = 3.dp,
    )
    ProjectEntryListCell(
      name = "Create with AI…",
      icon = StudioIconsCompose.StudioBot.genericAiAction,
      isSelected = isSelected,
      isFocused = isFocused,
    )
  }
}

/**
 * Shows LoginPage only when both flags are false. If either is true, the editor is shown. For
 * example, geminiPluginAvailable = false with hasAvailableModel = true still shows
 * NewProjectWizardWithGemini. All callbacks are forwarded without being invoked here.
 */
@Composable
fun AiRightPanel(
  uiModel: AiProjectEntryModel,
  coroutineScope: CoroutineScope,
  geminiPluginAvailable: Boolean,
  hasAvailableModel: Boolean,
  onAttachImage: () -> Unit,
  onRemoveImage: (Int) -> Unit,
  onCloseTip: () -> Unit,
) {
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    if (!geminiPluginAvailable && !hasAvailableModel) {
      LoginPage()
    } else {
      NewProjectWizardWithGemini(
        uiModel,
        coroutineScope,
        onAttachImage,
        onRemoveImage,
        onCloseTip,
      )
    }
  }
}

/**
 * A fixed 400dp column carrying a test tag, with a gradient title, body text and a button. The
 * button opens a fixed page through BrowserUtil.browse and changes no state.
 */
@Composable
private fun LoginPage() {
  Column(
    modifier =
      Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.geminiLogin"),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.title"),
    )
    Text(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.content"),
    )
    OutlinedButton(onClick = {
      BrowserUtil.browse(
        "https://d.android.com/r/studio-ui/gemini/new-project"
      )
    }) { Text("Learn more") }
  }
}

/**
 * Stacks the title, input area, example prompt chips and the optional tip banner, centred
 * horizontally with bottom padding between sections.
 */
@Composable
private fun NewProjectWizardWithGemini(
  uiModel: AiProjectEntryModel,
  coroutineScope: CoroutineScope,
  onAttachImage: () -> Unit,
  onRemoveImage: (Int) -> Unit,
  onCloseTip: () -> Unit,
) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Title(modifier = Modifier.padding(bottom = 24.dp))

    InputArea(
      modifier = Modifier.padding(bottom = 16.dp),
      uiModel = uiModel,
      coroutineScope = coroutineScope,
      onAttachImage = onAttachImage,
      onRemoveImage = onRemoveImage,
    )

    PromptButtons(modifier = Modifier.padding(bottom = 16.dp)) {
      // Inserts at selection.end, so any selected text is kept and the prompt goes after it. With
      // "abc" typed and the caret at 3, the prompt starts at index 3.
      uiModel.textFieldState.edit { insert(selection.end, it.prompt) }
    }
    // Read on each recomposition. Closing the banner depends on the caller's onCloseTip changing
    // this model flag, because this function never writes it.
    if (uiModel.isShowingTip) {
      TipsAndTricksBanner(onCloseTip = onCloseTip)
    }
  }
}

@Composable
private fun Title(modifier: Modifier = Modifier) {
  Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 8.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.title"),
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.subtitle"),
      style =
        JewelTheme.defaultTextStyle.merge(
          color = JewelTheme.globalColors.text.info,
          fontSize = 13.sp,
          fontWeight = FontWeight(500),
          lineHeight = 16.sp,
        ),
    )
  }
}

/**
 * Any textStyle passed in has its font size, weight and letter spacing replaced by the fixed
 * values below. The brush is then set by copy, so the gradient paints the glyphs.
 */
@Composable
private fun TextWithGradient(
  modifier: Modifier = Modifier,
  text: String,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  // Keyed on JewelTheme.isDark, so the brush is rebuilt only when the theme switches between dark
  // and light, not on every recomposition.
  val brush =
    remember(JewelTheme.isDark) {
      CssGradientBrush(
        angle = -16.0,
        stopColors = if (JewelTheme.isDark) darkColors else lightColors,
        stopProportion = stops,
        sizeMultiple = 4f,
      )
    }

  Text(
    modifier = modifier,
    text = text,
    style =
      textStyle
        .merge(fontSize = 24.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp)
        .copy(brush = brush),
  )
}

/**
 * The outer Box lets DragAndDropOverlay sit on top of the bordered column and match its size. The
 * column draws the border and background in the text area style, so the undecorated TextArea
 * inside looks like one field with its attachments and actions.
 */
@Composable
private fun InputArea(
  modifier: Modifier = Modifier,
  uiModel: AiProjectEntryModel,
  coroutineScope: CoroutineScope,
  onAttachImage: () -> Unit,
  onRemoveImage: (Int) -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  // Remembered per uiModel, so recompositions reuse the same target instance.
  val dropTarget: QueryBoxDragAndDropTarget = rememberDragAndDropTarget(uiModel, coroutineScope)
  Box {
    Column(
      modifier =
        modifier
          .width(450.dp)
          .border(
            width = 1.dp,
            color = JewelTheme.textAreaStyle.colors.border,
            shape = shape,
          )
          .background(color = JewelTheme.textAreaStyle.colors.background, shape = shape)
          .padding(4.dp)
          // Pasting supported clipboard contents adds them as attachments
          .onPreviewKeyEvent {
            // onPreviewKeyEvent runs before the TextArea sees the key. Returning false for a
            // non-paste key, an empty clipboard or unsupported content lets the event reach the
            // TextArea, which then handles a normal text paste.
            if (!isPasteShortcutPressed(it)) return@onPreviewKeyEvent false
            val clipboardContents =
              CopyPasteManager.getInstance().contents ?: return@onPreviewKeyEvent false
            if (!uiModel.canDropOrPaste(clipboardContents)) return@onPreviewKeyEvent false
            // The result of addAttachments decides whether the paste is consumed: true stops the
            // TextArea from also pasting.
            return@onPreviewKeyEvent uiModel.addAttachments(clipboardContents, null, coroutineScope)
          }
          .dragAndDropTarget(
            shouldStartDragAndDrop = {
              uiModel.canDropOrPaste(it.awtTransferable)
            },
            target = dropTarget,
          ),
    ) {
      // undecorated = true because the enclosing column already draws the border and background.
      TextArea(
        state = uiModel.textFieldState,
        modifier =
          Modifier.size(450.dp, 118.dp)
            .testTag("ChooseAndroidProjectStep.rightPanel.geminiTextArea"),
        placeholder = {},
        undecorated = true,
      )
      // onRemoveImage receives an Int from TextAreaImageAttachments and is passed up to the caller
      // unchanged.
      TextAreaImageAttachments(attachments = uiModel.imageAttachments, onRemove = onRemoveImage)
      ActionsRow(onAttachImage = onAttachImage)
    }
    // Drawn after the column inside the Box, so it paints on top. matchParentSize sizes it to the
    // column without affecting the Box's own measurement.
    DragAndDropOverlay(
      isShowing = uiModel.isShowingDragAndDropUI,
      modifier = Modifier.matchParentSize(),
    )
  }
}

/**
 * The weighted Spacer pushes ModelPicker to the row's right end. The picker appears only while
 * StudioBotFlags reports that external models are enabled, checked on each recomposition.
 */
@Composable
private fun ActionsRow(onAttachImage: () -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    ActionButton(onClick = onAttachImage) { Icon("icons/attach.svg", contentDescription = "Attach image") }
    Spacer(Modifier.weight(1f))
    if (StudioBotFlags.getInstance().areExternalModelsEnabled()) {
      ModelPicker(null, null, compact = true)
    }
  }
}

/**
 * remember is keyed only on uiModel, so the coroutineScope captured at creation stays in use until
 * uiModel changes. Dropped text is inserted at selection.end, as chips do. isShowingUi writes the
 * model flag that InputArea's overlay reads.
 */
@Composable
private fun rememberDragAndDropTarget(
  uiModel: AiProjectEntryModel,
  coroutineScope: CoroutineScope,
) =
  remember(uiModel) {
    QueryBoxDragAndDropTarget(
      null,
      coroutineScope = coroutineScope,
      attachmentHolder = uiModel,
      addTextToQueryBox = { text ->
        uiModel.textFieldState.edit { insert(selection.end, text) }
      },
      isShowingUi = { uiModel.isShowingDragAndDropUI = it },
    )
  }

/**
 * npaExamplePrompts is read once per composition lifetime. FlowRow wraps the chips onto 450dp
 * lines with 8dp gaps, centred on both axes.
 */
@Composable
private fun PromptButtons(
  modifier: Modifier = Modifier,
  onPromptClicked: (PromptData) -> Unit,
) {
  val prompts = remember { npaExamplePrompts }
  FlowRow(
    modifier = modifier.width(450.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
  ) {
    prompts.forEach { PromptButton(it, onPromptClicked) }
  }
}

/**
 * Each chip passes its own PromptData to the shared callback and uses the style from
 * rememberChipStyle.
 */
@Composable
private fun PromptButton(
  prompt: PromptData,
  onPromptClicked: (PromptData) -> Unit,
) {
  Chip(onClick = { onPromptClicked(prompt) }, style = rememberChipStyle()) {
    Text(text = prompt.title, fontSize = 13.sp)
  }
}

/**
 * A 450dp rounded info box with an icon glyph, tip text, a link and a close button. The close
 * button only calls onCloseTip. Link colour follows LocalLinkStyle, read on each recomposition.
 */
@Composable
private fun TipsAndTricksBanner(modifier: Modifier = Modifier, onCloseTip: () -> Unit) {
  // The listener ignores the clicked link and always opens the same page. It is remembered without
  // keys, so one instance serves every recomposition.
  val linkListener = remember {
    LinkInteractionListener { link ->
      BrowserUtil.browse("https://d.android.com/r/studio-ui/gemini/add-api-key")
    }
  }
  val textLinkStyles =
    TextLinkStyles(
      style = SpanStyle(color = LocalLinkStyle.current.colors.content),
    )

  Box(
    modifier =
      modifier
        .width(450.dp)
        .background(
          AIProjectEntryColors.infoBackground,
          shape = RoundedCornerShape(8.dp),
        )
        .border(
          1.dp,
          AIProjectEntryColors.infoBorder,
          shape = RoundedCornerShape(8.dp),
        )
        .padding(12.dp)
  ) {
    Row(verticalAlignment = Alignment.Top) {
      Text(
        text = "🍌",
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.defaultTextStyle.merge(fontSize = 20.sp),
      )
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = StudioGeminiBundle.message("studio.gemini.npw.entry.model.key.tip.content"),
          modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
          text =
            buildAnnotatedString {
              // "add-api-key" is the annotation's tag. The click itself goes to linkListener, not
              // to any URL handler.
              withLink(
                LinkAnnotation.Clickable(
                  "add-api-key",
                  styles = textLinkStyles,
                  linkInteractionListener = linkListener,
                )
              ) {
                append("Learn more")
              }
            }
        )
      }
      IconButton(onClick = onCloseTip, modifier = Modifier.padding(start = 8.dp)) { Icon("icons/close.svg", contentDescription = "Close") }
    }
  }
}

/**
 * remember has no keys, so the ChipStyle built in the first composition is reused afterwards even
 * if the theme colours read above change. Every background and border state except the disabled
 * ones uses the entry's own chip colours. All content colours and the metrics come from the
 * theme's default chip style.
 */
@Composable
private fun rememberChipStyle(): ChipStyle {
  val defaultChipStyle = JewelTheme.chipStyle
  val backgroundColor = SolidColor(AIProjectEntryColors.chipBackground)
  val borderColor = AIProjectEntryColors.chipBorder
  return remember {
    ChipStyle(
      colors =
        ChipColors(
          background = backgroundColor,
          backgroundDisabled = defaultChipStyle.colors.backgroundDisabled,
          backgroundFocused = backgroundColor,
          backgroundHovered = backgroundColor,
          backgroundPressed = backgroundColor,
          backgroundSelected = backgroundColor,
          backgroundSelectedDisabled = defaultChipStyle.colors.backgroundSelectedDisabled,
          backgroundSelectedFocused = backgroundColor,
          backgroundSelectedHovered = backgroundColor,
          backgroundSelectedPressed = backgroundColor,
          content = defaultChipStyle.colors.content,
          contentDisabled = defaultChipStyle.colors.contentDisabled,
          contentFocused = defaultChipStyle.colors.contentFocused,
          contentPressed = defaultChipStyle.colors.contentPressed,
          contentHovered = defaultChipStyle.colors.contentHovered,
          contentSelected = defaultChipStyle.colors.contentSelected,
          contentSelectedDisabled = defaultChipStyle.colors.contentSelectedDisabled,
          contentSelectedPressed = defaultChipStyle.colors.contentSelectedPressed,
          contentSelectedFocused = defaultChipStyle.colors.contentSelectedFocused,
          contentSelectedHovered = defaultChipStyle.colors.contentSelectedHovered,
          border = borderColor,
          borderDisabled = defaultChipStyle.colors.borderDisabled,
          borderFocused = borderColor,
          borderHovered = borderColor,
          borderPressed = borderColor,
          borderSelected = borderColor,
          borderSelectedDisabled = defaultChipStyle.colors.borderSelectedDisabled,
          borderSelectedFocused = borderColor,
          borderSelectedHovered = borderColor,
          borderSelectedPressed = borderColor,
        ),
      defaultChipStyle.metrics,
    )
  }
}
