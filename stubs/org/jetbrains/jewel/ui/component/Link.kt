// Stand-in for Jewel's Link: underlined clickable text in its style's colour.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle

@Composable
fun Link(text: String, onClick: () -> Unit, textStyle: TextStyle = JewelTheme.defaultTextStyle, style: LinkStyle = JewelTheme.linkStyle) =
  Text(text, Modifier.clickable(onClick = onClick), style.colors.content, style = textStyle.copy(textDecoration = TextDecoration.Underline))
