/*
 * Renders a conversation's trajectory as a scrollable timeline in which neighbouring steps of the
 * same style merge into one rounded bubble. Content takes the current conversation's timeline
 * steps, and renderStepTree flattens them, together with any nested sub-agent trajectories, into
 * lazy list items depth first. Each item gets a StepPosition that records whether the items above
 * and below share its style. StepRenderer picks a view by step type and wraps it in StepContainer,
 * which uses the position to set corners, padding and avatar, and the depth to set indent and a
 * side bar.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.DependencyUpdaterToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadFileToolHandlerV1
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ErrorStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import com.google.studiobot.ui.components.verticalScrollScrim
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

@Composable
fun Content(state: TrajectoryUiState, modifier: Modifier = Modifier) {

    // With no conversation or trajectory nothing is drawn at all. An empty step list still draws
    // an empty list box.
    val aiResponses = state.currentConversation?.trajectory?.timelineSteps ?: return

    // Render the step tree
    val listState = rememberLazyListState()
    // The adapter reads the same listState as the LazyColumn, so the scroll scrim follows the
    // list's real scroll offset.
    val scrollbarAdapter = rememberScrollbarAdapter(listState)

    Box(
        modifier = modifier.fillMaxWidth().padding(8.dp).testTag(LayoutTags.Timeline.Content.root),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().verticalScrollScrim(scrollbarAdapter, JewelTheme.globalColors.panelBackground).testTag(LayoutTags.Timeline.Content.History.root),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Starts at depth 0 with both neighbour flags false, so the first and last top-level
            // items always close their bubble on the outer side.
            renderStepTree(this, aiResponses, 0)
        }
    }
}

/**
 * Emits each step, then all of its sub-steps recursively, before the next sibling. isPrevSameStyle
 * and isNextSameStyle carry the style of the item just outside this list, and only the first and
 * last steps use them.
 */
private fun renderStepTree(scope: LazyListScope, steps: List<Step>, depth: Int, isPrevSameStyle: Boolean = false, isNextSameStyle: Boolean = false) {
    steps.forEachIndexed { index, step ->
        val isUserStyle = depth == 0 && step is UserQueryStep
        // Only a tool call whose payload is a SubAgentPayload has children. A null sub-trajectory
        // counts as no children.
        val subSteps = when (step) {
            is ToolCallStep -> {
                val payload = step.payload
                if (payload is SubAgentPayload) {
                    payload.trajectory?.timelineSteps ?: emptyList()
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }

        val isPrevWithinSameStep = index > 0
        val isPrevSame = if (isPrevWithinSameStep) {
            isUserStyleStep(steps[index - 1], depth) == isUserStyle
        } else {
            isPrevSameStyle
        }

        val isNextWithinSameStep = index < steps.size - 1
        // When children exist, the next item drawn is the first child, at depth + 1, and a child
        // is never user style. Only tool calls have children and a tool call is never user style,
        // so this evaluates to true.
        val isNextSame = if (subSteps.isNotEmpty()) {
            !isUserStyle
        } else if (isNextWithinSameStep) {
            isUserStyleStep(steps[index + 1], depth) == isUserStyle
        } else {
            isNextSameStyle
        }
            
        // For example, three tool calls at depth 0 give TOP, MIDDLE and BOTTOM. A top-level user
        // query between two tool calls makes each of the three SINGLE.
        val position = when {
            !isPrevSame && !isNextSame -> StepPosition.SINGLE
            !isPrevSame && isNextSame -> StepPosition.TOP
            isPrevSame && isNextSame -> StepPosition.MIDDLE
            else -> StepPosition.BOTTOM
        }
            
        // The step object is the item key, and LazyColumn keys must be unique, so a step instance
        // may appear only once in the whole tree.
        scope.item(key = step) {
            StepRenderer(step, position, depth)
        }
        
        if (subSteps.isNotEmpty()) {
            // The first child's predecessor is this tool call, which is not user style, so that
            // flag is true. The last child's successor is this step's next sibling, compared
            // against the non-user child style. When there is no next sibling, the flag inherited
            // from the parent passes down.
            renderStepTree(
                scope, 
                subSteps, 
                depth + 1, 
                isPrevSameStyle = !isUserStyle, 
                isNextSameStyle = if (isNextWithinSameStep) !(depth == 0 && steps[index + 1] is UserQueryStep) else isNextSameStyle
            )
        }
    }
}

/**
 * Same style test as the one used inline in renderStepTree and StepRenderer. Only user queries at
 * the top level count as user style.
 */
private fun isUserStyleStep(step: Step, depth: Int): Boolean {
    return depth == 0 && step is UserQueryStep
}

/**
 * The checks run in order and each branch returns. A top-level user query is drawn on a
 * transparent background with the default avatar. A nested user query, such as a sub-agent prompt,
 * gets the bot avatar and the container's default background.
 */
@Composable
fun StepRenderer(step: Step, position: StepPosition, depth: Int = 0) {
    if (depth == 0 && step is UserQueryStep) {
        StepContainer(
            avatar = AgentIcons.defaultAvatar,
            position = position,
            depth = depth,
            background = Color.Transparent
        ) {
            InlineStepContent(step.text)
        }
        return
    }

    if (step is UserQueryStep) {
        StepContainer(
            avatar = AgentIcons.botAvatar,
            position = position,
            depth = depth
        ) {
            InlineStepContent(step.text)
        }
        return
    }

    // Markdown is used only for a response with text and no thought. A response that carries a
    // thought falls through to the collapsible "Thought" view, which shows only the thought.
    if (step is ModelResponseStep && step.text != null && step.thought == null) {
        StepContainer(
            avatar = AgentIcons.botAvatar,
            position = position,
            depth = depth
        ) {
            StudioBotMarkdown(
                step.text!!,
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
            )
        }
        return
    }
    
    // handler is null for any step that is not a tool call, so neither type check below can match
    // such a step.
    val handler = (step as? ToolCallStep)?.handler
    if (handler is ReadFileToolHandlerV1) {
        StepContainer(avatar = AgentIcons.botAvatar, position = position, depth = depth) {
            ReadFileTool(handler, ProjectProvider(handler.project))
        }
        return
    }
    if (handler is DependencyUpdater) {
        StepContainer(avatar = AgentIcons.botAvatar, position = position, depth = depth) { DependencyUpdaterToolCall(handler) }
        return
    }

    // ModelResponseStep reaches here only with a thought or with null text. Unlisted step types
    // fall back to their type name as the title.
    val title = when (step) {
        is ModelResponseStep -> "Thought"
        is ContextStep -> "Context"
        is SystemStep -> "System"
        is ErrorStep -> "Error"
        is ToolCallStep -> "Tool Call: ${step.toolName}"
        else -> step.type.name
    }
    
    // A response with neither text nor thought shows an empty body under "Thought".
    val content = when (step) {
        is ModelResponseStep -> step.thought ?: ""
        is ContextStep -> step.text
        is SystemStep -> step.text
        is ErrorStep -> step.text
        is ToolCallStep -> "Arguments: ${step.args}"
        else -> step.toString()
    }

    StepContainer(
        avatar = AgentIcons.botAvatar,
        position = position,
        depth = depth
    ) {
        CollapsibleStepContent(title, content)
    }
}

/**
 * Shows the text as plain text, without markdown.
 */
@Composable
fun InlineStepContent(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        style = JewelTheme.defaultTextStyle
    )
}

@Composable
fun CollapsibleStepContent(title: String, text: String, initialCollapsed: Boolean = true) {
    // Each collapsible starts closed by default. Its open or closed flag is local to this
    // composable instance.
    var collapsed by remember { mutableStateOf(initialCollapsed) }

    // If mouse is hovering header, show a gray transparent background.
    val headerInteractionSource = remember { MutableInteractionSource() }
    val isHovered by headerInteractionSource.collectIsHoveredAsState()
    val isFocused by headerInteractionSource.collectIsFocusedAsState()

    val isDark = JewelTheme.isDark
    val expandedHeaderBgColor = if (isDark) Color(0xFF4E5157) else Color(0xFFD0D3DA)
    val hoverEffectBgColor = if (isDark) Color.Gray.copy(0.25f) else Color.Gray.copy(0.15f)
    val subtleBorderColor = if (isDark) Color(0xFF393B40) else Color(0xFFAEB0B5)

    // An expanded header keeps its background even while hovered. The hover and focus tint applies
    // only while collapsed.
    val headerBackgroundColor = when {
        !collapsed -> expandedHeaderBgColor // Keep expanded background
        isHovered || isFocused -> hoverEffectBgColor // Keep hover background if not expanded
        else -> Color.Transparent // Default background
    }

    val headerBorderModifier = if (!collapsed) {
        // Expanded: outline the header
        Modifier.border(1.dp, subtleBorderColor, RoundedCornerShape(6.dp))
    } else {
        Modifier
    }

    Column() {
        // The outer 2dp padding sits outside the border and background, which leaves a gap between
        // stacked headers. The final padding sits inside the clickable area, so the whole padded
        // header toggles. indication = null removes the default press effect, and the background
        // colours above give the feedback instead.
        Row(
            modifier = Modifier
                .padding(vertical = 2.dp)
                .then(headerBorderModifier)
                .background(headerBackgroundColor, RoundedCornerShape(6.dp))
                .clip(RoundedCornerShape(6.dp))
                .clickable(interactionSource = headerInteractionSource, indication = null) {
                    collapsed = !collapsed
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, style = JewelTheme.defaultTextStyle)
            }

            // Expand/collapse indicator
            if (isHovered || isFocused || !collapsed) {
                val iconKey = if (collapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp
                Icon(key = iconKey, contentDescription = if (collapsed) "Expand" else "Collapse")
            }
        }
        // The body is composed only while expanded, and it animates in and out.
        AnimatedVisibility(visible = !collapsed) {
            Column(modifier = Modifier
                .padding(top = 4.dp)
                .border(1.dp, subtleBorderColor, RoundedCornerShape(6.dp))
                .clip(RoundedCornerShape(6.dp))) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(8.dp).fillMaxWidth()
                    )
            }
        }
    }
}

/**
 * One row of a timeline bubble. The position decides which corners are round and how much padding
 * the row gets, so stacked rows read as one bubble.
 */
@Composable
fun StepContainer(
    avatar: IntelliJIconKey,
    position: StepPosition,
    modifier: Modifier = Modifier,
    depth: Int = 0,
    background: Color = if (JewelTheme.isDark) Color(0xFF3C3F41) else Color.White,
    content: @Composable () -> Unit
){
    // For example, TOP gives 20dp top corners and square bottom corners, MIDDLE squares all four,
    // and SINGLE rounds all four.
    val r = 20.dp
    val topR = if (position == StepPosition.SINGLE || position == StepPosition.TOP) r else 0.dp
    val bottomR = if (position == StepPosition.SINGLE || position == StepPosition.BOTTOM) r else 0.dp
    val shape = RoundedCornerShape(topR, topR, bottomR, bottomR)

    val innerTopPad = if (position == StepPosition.TOP || position == StepPosition.SINGLE) 8.dp else 2.dp
    val innerBottomPad = if (position == StepPosition.BOTTOM || position == StepPosition.SINGLE) 8.dp else 2.dp
    // The list uses zero spacing, so this 8dp after BOTTOM or SINGLE rows is the only gap between
    // bubbles.
    val outerBottomPad = if (position == StepPosition.BOTTOM || position == StepPosition.SINGLE) 8.dp else 0.dp
    
    // The padding comes before background, so the bottom gap stays unpainted.
    // height(IntrinsicSize.Min) bounds the row, which lets the fillMaxHeight bar and avatar column
    // stretch to the content's height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("trajectory.timeline.content.history.step.${position.name.lowercase()}")
            .padding(bottom = outerBottomPad)
            .background(background, shape)
            .clip(shape)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each level of depth adds 32dp of indent before a 4dp blue bar. For example, depth 2
        // gives a 64dp spacer.
        if (depth > 0) {
            Spacer(modifier = Modifier.width(32.dp * depth))
            Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(Color(0xFF4285F4)))
        }
        val innerPaddingModifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .height(IntrinsicSize.Min)
            .padding(
                start = 12.dp, end = 12.dp,
                top = innerTopPad, bottom = innerBottomPad
            )
        
        Row(
            modifier = innerPaddingModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .width(32.dp)
                    .fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The avatar shows only at the top of a top-level bubble. In every other case the
                // empty 32dp column still keeps the content aligned.
                if (depth == 0 && (position == StepPosition.SINGLE || position == StepPosition.TOP)) {
                    val avatarIcon = rememberResourcePainterProvider(avatar).getPainter()
                    Image(
                        painter = avatarIcon.value,
                        contentDescription = "Avatar",
                        modifier = Modifier.requiredSize(32.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // Content takes the width left over after the avatar column and the 12dp spacing.
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                content()
            }
        }
    }


}
