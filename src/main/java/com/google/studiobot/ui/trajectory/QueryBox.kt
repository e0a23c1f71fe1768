/*
 * Renders the query input with `@`-reference suggestions, the model picker and a submit or stop
 * button. As the trailing `@`-word changes, a coroutine looks up matching references through
 * LocalReferenceLookup and lists them above the field. Clicking one replaces the typed word with
 * the full reference. Plain Enter and the submit button share one submit lambda.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.QueryReference
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** Finds the `@`-references whose names match what was typed; the tool window provides it for its project. */
val LocalReferenceLookup = staticCompositionLocalOf<suspend (String) -> List<QueryReference>> { { emptyList() } }

/** The query field, the model picker and a submit (or, while running, stop) button; Shift+Enter starts a new line. */
@Composable
internal fun QueryBox(
  isGenerating: Boolean,
  modelPickerState: ModelPickerUiState,
  onQuerySubmitted: (String) -> Unit,
  onAbortGeneration: () -> Unit,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  val tags = LayoutTags.Timeline.Content.QueryBox
  val text = rememberTextFieldState()
  // The `@`-references that match the word being typed, offered above the field.
  val lookup = LocalReferenceLookup.current
  // Only an `@`-word at the very end of the text counts. "see @Ma" yields "Ma", while "@Ma done"
  // yields nothing and clears the suggestions.
  val typed = Regex("@(\\w*)$").find(text.text)
  var references by remember { mutableStateOf(emptyList<QueryReference>()) }
  // Keyed on the matched text, so the lookup reruns only when that text changes. A change cancels
  // the previous lookup.
  LaunchedEffect(typed?.value) { references = typed?.let { lookup(it.groupValues[1]) }.orEmpty() }
  // Does nothing while a run is going or when the text is blank.
  val submit = {
    if (!isGenerating && text.text.isNotBlank()) {
      // Sends the text trimmed, then empties the field.
      onQuerySubmitted(text.text.toString().trim())
      text.clearText()
    }
  }
  Column(modifier.padding(8.dp)) {
    for (reference in references) {
      Text("@${reference.displayName}", Modifier.padding(2.dp).clickable {
        // The match ends at the end of the text, so replacing from its `@` to the buffer's length
        // swaps exactly the typed word for the reference plus a space.
        text.edit { replace(typed!!.range.first, length, "@${reference.displayName} ") }
      })
    }
    TextArea(
      state = text,
      modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tags.textField).onPreviewKeyEvent {
        // Shift+Enter is not treated as Enter and passes on to the text area, which inserts a new
        // line.
        val isEnter = it.key == Key.Enter && !it.isShiftPressed
        // Submits on key down only. Key up is consumed too, so plain Enter never reaches the field
        // as a new line.
        if (isEnter && it.type == KeyEventType.KeyDown) submit()
        isEnter
      },
      placeholder = { Text("Ask the agent", color = JewelTheme.globalColors.text.info) },
    )
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      ModelPicker(modelPickerState, onModelPickerEvent)
      Spacer(Modifier.weight(1f))
      // While generating, the stop button replaces the submit button.
      if (isGenerating) {
        IconButton(onClick = onAbortGeneration, modifier = Modifier.testTag(tags.stopButton)) {
          Icon(Icons.Stop, contentDescription = "Stop")
        }
      } else {
        IconButton(onClick = submit, modifier = Modifier.testTag(tags.submitButton)) {
          Icon(Icons.Submit, contentDescription = "Submit")
        }
      }
    }
  }
}
