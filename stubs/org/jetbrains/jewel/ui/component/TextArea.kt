// Stand-in for Jewel's TextArea: a bordered multi-line Compose foundation text field with an
// optional placeholder.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun TextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  placeholder: (@Composable () -> Unit)? = null,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  val shape = RoundedCornerShape(4.dp)
  BasicTextField(
    state = state,
    modifier = modifier.background(Color.White, shape).border(1.dp, JewelTheme.globalColors.border, shape),
    textStyle = textStyle,
    decorator = TextFieldDecorator { innerTextField ->
      Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
        if (state.text.isEmpty() && placeholder != null) placeholder()
        innerTextField()
      }
    },
  )
}
