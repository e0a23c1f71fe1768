/*
 * Renders a compact model selector: a button that shows the current model name and, while open, a
 * popup menu built from the state's items. Whether the menu is open is held in local Compose
 * state, not in ModelPickerUiState, so the parent hears only about opening, model choices and
 * action triggers through onEvent. Each menu click that emits an event also closes the menu.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerUiState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
fun ModelPicker(
    state: ModelPickerUiState,
    onEvent: (ModelPickerEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before remember means that while the picker is hidden the expanded flag is not
    // kept, so the picker reappears with its menu closed.
    if (!state.isVisible) return

    // Remembered across recompositions but owned by this call, so the parent cannot open or close
    // the menu directly.
    var isDropdownExpanded by remember { mutableStateOf(false) }

    // The button toggles the flag and sends Open only on the closed-to-open change; clicking while
    // open just closes the menu with no event.
    Box(modifier = modifier) {
        // Dropdown Toggle Button
        IconButton(
            onClick = {
                isDropdownExpanded = !isDropdownExpanded
                if (isDropdownExpanded) onEvent(ModelPickerEvent.Open)
            },
            modifier = Modifier
                .testTag(LayoutTags.Timeline.Content.QueryBox.modelPickerButton)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One line with an ellipsis, so a long model name is cut off rather than wrapping
                // inside the button.
                Text(
                    text = state.currentModelName,
                    color = JewelTheme.globalColors.text.info,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = JewelTheme.typography.medium
                )
                Spacer(Modifier.width(4.dp))
                Icon(
                    key = AllIconsKeys.General.ChevronDown,
                    contentDescription = "Select Model"
                )
            }
        }

        // Dropdown Menu
        if (isDropdownExpanded) {
            // Outside clicks and other dismissals only clear the flag, with no event sent, and the
            // lambda returns true as its result.
            PopupMenu(
                onDismissRequest = {
                    isDropdownExpanded = false
                    true
                },
                horizontalAlignment = Alignment.Start
            ) {
                // Items appear in list order; headers and dividers cannot be clicked, while models
                // and actions can.
                state.items.forEach { item ->
                    when (item) {
                        is ModelPickerItemUiState.Header -> {
                            passiveItem {
                                Text(
                                    text = item.label,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                    color = JewelTheme.globalColors.text.info
                                )
                            }
                        }

                        is ModelPickerItemUiState.Divider -> {
                            separator()
                        }

                        is ModelPickerItemUiState.SelectableModel -> {
                            // The check mark follows item.isSelected from the state; a click sends
                            // the model id and closes the menu, and the displayed name changes
                            // only when the parent passes a new currentModelName.
                            selectableItem(
                                selected = item.isSelected,
                                onClick = {
                                    onEvent(ModelPickerEvent.SelectModel(item.modelId))
                                    isDropdownExpanded = false
                                }
                            ) {
                                Text(text = item.displayName)
                            }
                        }

                        is ModelPickerItemUiState.ActionItem -> {
                            // Actions are never shown as selected; a click sends the action id and
                            // closes the menu just as a model click does.
                            selectableItem(
                                selected = false,
                                onClick = {
                                    onEvent(ModelPickerEvent.TriggerAction(item.actionId))
                                    isDropdownExpanded = false
                                }
                            ) {
                                Text(text = item.label)
                            }
                        }
                    }
                }
            }
        }
    }
}
