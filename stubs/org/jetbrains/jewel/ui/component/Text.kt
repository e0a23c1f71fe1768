// Stand-in for Jewel's Text, TextArea (a bordered multi-line text field with an optional placeholder;
// undecorated, without background or border), Icon (an icon key's or resource's SVG at 16dp),
// Divider and HorizontallyScrollableContainer, drawn with Compose foundation in the theme's style.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

/**
 * Unlike Jewel's Text, these take no font weight, text alignment, soft-wrap or line-height
 * arguments.
 */
@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = JewelTheme.defaultTextStyle,
) = Text(AnnotatedString(text), modifier, color, fontSize, overflow, maxLines, style)

@Composable
fun Text(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = JewelTheme.defaultTextStyle,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  val textColor = color.takeOrElse { style.color.takeOrElse { JewelTheme.contentColor } }
  BasicText(text, modifier, style.merge(color = textColor, fontSize = fontSize), onTextLayout, overflow, maxLines = maxLines)
}

/**
 * Unlike Jewel's TextArea, which takes its colours from the theme's text area style, this stub
 * always fills white, even in a dark theme, and shows no focus or error state.
 */
@Composable
fun TextArea(state: TextFieldState, modifier: Modifier = Modifier, placeholder: (@Composable () -> Unit)? = null, undecorated: Boolean = false) {
  val shape = RoundedCornerShape(4.dp)
  BasicTextField(
    state = state,
    modifier = if (undecorated) modifier else modifier.background(Color.White, shape).border(1.dp, JewelTheme.globalColors.border, shape),
    textStyle = JewelTheme.defaultTextStyle,
    decorator = TextFieldDecorator { innerTextField ->
      Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
        if (state.text.isEmpty() && placeholder != null) placeholder()
        innerTextField()
      }
    },
  )
}

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) = Icon(key.path(), contentDescription, modifier, key.iconClass)

@Composable
fun Icon(resource: String, contentDescription: String?, modifier: Modifier = Modifier, iconClass: Class<*> = IconKey::class.java) =
  Image(rememberResourcePainterProvider(resource, iconClass).getPainter().value, contentDescription, modifier.size(16.dp))

@Composable
fun Divider(orientation: Orientation, modifier: Modifier, thickness: Dp) {
  val line = if (orientation == Orientation.Horizontal) Modifier.fillMaxWidth().height(thickness) else Modifier.fillMaxHeight().width(thickness)
  Box(modifier.then(line).background(JewelTheme.globalColors.border))
}

@Composable
fun HorizontallyScrollableContainer(modifier: Modifier, content: @Composable () -> Unit) =
  Box(modifier.horizontalScroll(rememberScrollState())) { content() }
