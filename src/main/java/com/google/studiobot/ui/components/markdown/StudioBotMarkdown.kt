/*
 * Renders chat text as markdown through the Jewel markdown component and swaps in a custom block
 * renderer so fenced code appears as a bordered card. StudioBotMarkdown builds the styling and the
 * renderer, and the renderer routes each fenced block to StandaloneCodeBlockWithActions. That
 * composable shows a header with the language name and optional Copy and Apply buttons, then
 * syntax-highlighted code. The code runs asynchronously through the ambient code highlighter.
 */
package com.google.studiobot.ui.components.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.markdownProcessor
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun StudioBotMarkdown(
    text: String,
    modifier: Modifier = Modifier,
    onUrlClick: ((String) -> Unit)? = null,
    onCopyCode: ((content: String, language: String) -> Unit)? = null,
    onApplyCode: ((content: String, language: String) -> Unit)? = null,
) {
    // The processor and base styling both come from the current Jewel theme, so theme changes flow
    // into parsing and styling without extra parameters.
    val markdownProcessor = JewelTheme.markdownProcessor

    val defaultStyling =
        StudioBotMarkdownStyling.get(
            base = JewelTheme.markdownStyling,
            onUrlClick = onUrlClick,
        )

    // Keyed on the styling and both callbacks, so a new renderer is built whenever any of them
    // changes identity; callers passing fresh lambdas on every recomposition will rebuild it each
    // time.
    val blockRenderer =
        remember(defaultStyling, onCopyCode, onApplyCode) {
            V2CustomMarkdownBlockRenderer(
                markdownStyling = defaultStyling,
                onCopyCode = onCopyCode,
                onApplyCode = onApplyCode,
            )
        }

    // A null onUrlClick becomes a no-op lambda here because Markdown needs a non-null handler.
    Markdown(
        markdown = text,
        modifier = modifier,
        false,
        onUrlClick = onUrlClick ?: {},
        markdownStyling = defaultStyling,
        markdownProcessor = markdownProcessor,
        blockRenderer = blockRenderer,
    )
}

@Composable
private fun StandaloneCodeBlockWithActions(
    code: String,
    mimeType: MimeType?,
    styling: MarkdownStyling.Code.Fenced,
    modifier: Modifier = Modifier,
    onCopy: (() -> Unit)?,
    onApply: (() -> Unit)?,
) {
    // Container and border colors are picked from the theme's dark flag, so the card follows
    // light/dark switches on recomposition.
    val isDark = JewelTheme.isDark
    val shape = RoundedCornerShape(6.dp)
    val containerColor = if (isDark) Color(0xFF1E1F22) else Color.White
    val borderColor = if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6)

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(containerColor, shape)
                .border(1.dp, borderColor, shape),
    ) {
        // An empty string means no language is known, either because the block has no MIME type or
        // because of whatever displayName returns.
        val displayLanguage =
            mimeType?.let { it.base().displayName() } ?: ""

        // The header row is only shown when it has something to display.
        if (displayLanguage.isNotEmpty() || onCopy != null || onApply != null) {
            // Buttons appear only for non-null callbacks, so a null callback hides its button
            // rather than disabling it.
            Row(
                modifier = Modifier.fillMaxWidth().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (displayLanguage.isNotEmpty()) {
                    Text(
                        text = displayLanguage,
                        modifier = Modifier.padding(horizontal = 2.dp, vertical = 5.dp),
                    )
                }

                // The weighted spacer takes all leftover width, pushing the buttons to the
                // trailing edge even when no language label is shown.
                Spacer(Modifier.weight(1f))

                if (onCopy != null) {
                    IconActionButton(
                        key = AllIconsKeys.Actions.Copy,
                        contentDescription = "Copy",
                        onClick = onCopy,
                    ) {
                        Text("Copy")
                    }
                }

                if (onApply != null) {
                    IconActionButton(
                        key = AllIconsKeys.Actions.RunToCursor,
                        contentDescription = "Apply",
                        onClick = onApply,
                    ) {
                        Text("Apply")
                    }
                }
            }
        }

        // Long lines scroll sideways inside the card instead of wrapping, which keeps code layout
        // intact.
        HorizontallyScrollableContainer(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Box(modifier = Modifier.padding(styling.padding)) {
                val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

                val highlighting = LocalCodeHighlighter.current
                // The highlight flow is recreated only when the code, MIME type or highlighter
                // changes; without remember, every recomposition would restart highlighting.
                val highlightedFlow = remember(code, mimeType, highlighting) {
                    highlighting.highlight(code, mimeType)
                }
                // Until the flow emits, the plain unhighlighted code is shown, so text is visible
                // immediately.
                val highlighted by highlightedFlow.collectAsState(AnnotatedString(code))
                // An empty highlight result falls back to the raw code, so the block never renders
                // blank while code is non-empty.
                val textToShow = if (highlighted.length == 0) AnnotatedString(code) else highlighted

                // The code text cannot take focus, and the hover icon is forced to the default
                // pointer for it and its descendants, so it does not show a text cursor.
                Text(
                    text = textToShow,
                    modifier =
                        Modifier
                            .focusProperties { canFocus = false }
                            .pointerHoverIcon(PointerIcon.Default, true),
                    style = JewelTheme.editorTextStyle,
                    onTextLayout = { textLayoutResult.value = it },
                )
            }
        }
    }
}

/** Renders markdown blocks as usual, and fenced code as a [StandaloneCodeBlockWithActions]. */
class V2CustomMarkdownBlockRenderer(
    markdownStyling: MarkdownStyling,
    private val onCopyCode: ((content: String, language: String) -> Unit)?,
    private val onApplyCode: ((content: String, language: String) -> Unit)?,
) : DefaultMarkdownBlockRenderer(markdownStyling) {
    /**
     * The language passed to the callbacks is worked out the same way as the header label. For a
     * fence with no MIME type, a set onCopyCode receives the block content and "", and the header
     * shows only the Copy button.
     */
    @Composable
    override fun renderFencedCodeBlock(block: MarkdownBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced) {
        val language = block.mimeType?.base()?.displayName() ?: ""
        // Each non-null callback is wrapped in a no-argument lambda that captures this block's
        // content and language. A null callback stays null, which hides its button.
        StandaloneCodeBlockWithActions(
            code = block.content,
            mimeType = block.mimeType,
            styling = styling,
            onCopy = onCopyCode?.let { { it(block.content, language) } },
            onApply = onApplyCode?.let { { it(block.content, language) } },
        )
    }
}
