/*
 * Draws a scrollable, collapsible tree of flow groups and nested scenario nodes, with one row per
 * flow showing its status, whether it is selected, and a hover-revealed add button. libraryList
 * walks the top-level groups, and renderNode recurses through child nodes. Both hide branches with
 * nothing to show, using hasMatchingContent, and both draw through renderHeader and renderRow,
 * which delegates to renderRowLayout. Expansion state lives in two maps held by libraryList;
 * nested nodes get the node map and a toggle callback rather than owning any state. The add button
 * calls onToggle with the flow id, while a double-click goes through onDoubleTap and
 * rememberSelectAction to the handler supplied by LocalSelectFlow.
 */
package app.chain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId

import java.util.Locale

/**
 * Scenario library: one tree of flow groups and their nested nodes under a
 * single docked "Flow library" header. Each flow row carries an add button,
 * shows a check when the flow is selected, and hands its id to the enclosing
 * library handler on double-click.
 */
@Composable
fun libraryList(
    state: ChainState,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Optional action forwarded to the docked header. */
    headerEnd: (() -> Unit)? = null,
) {
    // Expansion is local view state keyed by id; anything not explicitly
    // false counts as expanded. Groups and nodes keep separate maps.
    var groupExpanded by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // One map serves nested nodes at every depth, keyed by node id. Each update assigns a new map
    // instead of mutating the old one, so the state write is observed and the tree recomposes.
    var nodeExpanded by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }

    Column(modifier = modifier.uiId("scenario.library")) {
        // The badge shows the selected count over the total flow count; for example, 3 selected
        // ids and 10 flows read "3 / 10".
        CardHeader(
            "Flow library", "${selected.size} / ${state.flows.size}",
            headerEnd,
        )
        HDivider()
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            for (group in state.groups) {
                // This group's own flows.
                val visible = state.nodeFlows(group.id)
                // Direct subgroups that still have something to show.
                val subgroups = state.childNodes(group.id)
                    .filter { hasMatchingContent(it, state) }
                // The header count comes straight from state.flows by groupId, whereas nested
                // nodes get theirs from nodeFlowCount.
                val flowCount = state.flows.count { it.groupId == group.id }
                // A group with no own flows and no non-empty subgroup is skipped entirely, header
                // included.
                if (visible.isEmpty() && subgroups.isEmpty()) continue
                // A missing key counts as expanded, so the first tap stores false and collapses
                // the group.
                val isExpanded = groupExpanded[group.id] != false
                // Depth 0 gives the header a 4dp start inset.
                renderHeader(
                    0, group.name, flowCount, isExpanded,
                    { Icon(ConductorIcons.folder, size = 12.dp, tint = ConductorChromeTokens.textMuted) },
                    { groupExpanded = groupExpanded + (group.id to !isExpanded) },
                )
                if (isExpanded) {
                    // The group's own flows come before its subgroups, one level deeper than the
                    // header.
                    for (e in visible)
                        renderRow(
                            1, e.name, toneFor(state.statusOf(e.id)), e.id in selected,
                            onAdd = { onToggle(e.id) },
                            onDoubleClick = rememberSelectAction(e.id),
                        )
                    for (node in subgroups)
                        // The toggle lambda reads nodeExpanded when it is clicked, not when it is
                        // composed, so it flips the current value for that key.
                        renderNode(
                            state, node, 1, selected, onToggle, nodeExpanded,
                        ) { key ->
                            val open = nodeExpanded[key] != false
                            nodeExpanded = nodeExpanded + (key to !open)
                        }
                }
            }
        }
    }
}

/**
 * Does this node, or any node below it, still have flows to show?
 */
fun hasMatchingContent(
    node: ScenarioNode,
    state: ChainState,
): Boolean {
    // Returns true at the first node found with flows, searching depth-first; a node with no flows
    // and no children ends that branch with false.
    if (state.nodeFlows(node.id).isNotEmpty()) return true
    return state.childNodes(node.id)
        .any { hasMatchingContent(it, state) }
}

@Composable
private fun renderNode(
    state: ChainState,
    node: ScenarioNode,
    depth: Int,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    expanded: Map<String, Boolean>,
    onToggleExpanded: (String) -> Unit,
) {
    val visible = state.nodeFlows(node.id)
    val subs = state.childNodes(node.id)
        .filter { hasMatchingContent(it, state) }
    // This check repeats the caller's filter and returns before drawing anything when the node has
    // nothing to show.
    if (visible.isEmpty() && subs.isEmpty()) return
    val isExpanded = expanded[node.id] != false
    // The badge count comes from nodeFlowCount, which need not equal visible.size.
    val flowCount = state.nodeFlowCount(node.id)
    renderHeader(
        depth, node.name, flowCount, isExpanded,
        { Icon(ConductorIcons.folder, size = 12.dp, tint = ConductorChromeTokens.textMuted) },
        { onToggleExpanded(node.id) },
    )
    // A collapsed node shows only its header, and its subtree is not composed at all.
    if (!isExpanded) return
    for (e in visible)
        renderRow(
            depth + 1, e.name, toneFor(state.statusOf(e.id)), e.id in selected,
            onAdd = { onToggle(e.id) },
            onDoubleClick = rememberSelectAction(e.id),
        )
    for (child in subs)
        // Each level passes the same expansion map and toggle down, adding one to the depth.
        renderNode(
            state, child, depth + 1, selected, onToggle,
            expanded, onToggleExpanded,
        )
}

@Composable
fun renderHeader(
    depth: Int, label: String, flowCount: Int, isExpanded: Boolean,
    icon: @Composable () -> Unit, onTap: () -> Unit,
) {
    // Indentation grows by 14dp per level; for example, depth 2 gives 4 + 28 = 32dp.
    val leftPad = (4 + depth * 14).dp
    // The outer padding comes before clip and clickable, so the rounded click area is inset from
    // the row edges. The second padding only spaces the content inside it.
    Row(
        modifier = Modifier.fillMaxWidth().height(32.dp)
            .padding(start = leftPad, end = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onTap)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron rotates 90 degrees when the header is expanded and points sideways when it
        // is collapsed.
        Icon(
            ConductorIcons.chevron,
            modifier = Modifier.rotate(if (isExpanded) 90f else 0f),
            size = 10.dp,
            tint = ConductorChromeTokens.textMuted,
        )
        icon()
        Text(
            label, color = ConductorChromeTokens.text, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // A zero count shows no badge.
        if (flowCount > 0) {
            Text(
                "$flowCount", color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp, fontFamily = AppFonts.mono,
            )
        }
    }
}

@Composable
fun renderRow(
    depth: Int, label: String, tone: StatusTone, isSelected: Boolean,
    selectedLabel: String = "in scenario",
    onAdd: () -> Unit,
    onDoubleClick: (() -> Unit)? = null,
) {
    // renderRow passes no subtitle and no leading content, so rows built this way always use the
    // EndPlaceholderWidth start inset.
    renderRowLayout(
        depth, label, tone, isSelected, selectedLabel, onAdd,
        onDoubleClick = onDoubleClick,
    )
}

@Composable
fun renderRowLayout(
    depth: Int, label: String, tone: StatusTone, isSelected: Boolean,
    selectedLabel: String,
    onAdd: () -> Unit,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
) {
    val leftPad = (4 + depth * 14).dp
    // The row background shows only on hover.
    val src = remember { MutableInteractionSource() }
    // The same interaction source is passed to hoverable below, which is what makes this state
    // change.
    val isHover by src.collectIsHoveredAsState()
    // Keeps the add button visible while it holds focus.
    var isFocused by remember { mutableStateOf(false) }
    // The hover fill depends on whether the chrome is in glass mode.
    val rowBg = if (ConductorChromeTokens.isGlass) GlassFills.wash
    else ConductorChromeTokens.bg2
    // clip comes before background, so the hover fill takes the rounded shape. The start padding
    // falls back to EndPlaceholderWidth when there is no leading content.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp)
            .padding(start = leftPad, end = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .hoverable(src)
            .background(if (isHover) rowBg else Color.Transparent)
            .onDoubleTap(onDoubleClick)
            .padding(
                start = if (leading != null) 8.dp else EndPlaceholderWidth,
                top = 4.dp,
                end = 4.dp,
                bottom = 4.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // Tone Off draws no dot, so the label moves left into that space.
        if (tone != StatusTone.Off)
            StatusDot(tone, size = 7.dp)

        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = ConductorChromeTokens.text, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null)
                Text(
                    subtitle,
                    color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp,
                    maxLines = 1,
                )
        }
        // The check's content description is selectedLabel with its first character uppercased;
        // for example, "in scenario" becomes "In scenario".
        if (isSelected)
            Icon(
                ConductorIcons.check,
                size = 12.dp,
                tint = ConductorChromeTokens.PillBg.indigoFg,
                contentDescription = selectedLabel.replaceFirstChar { it.uppercase(Locale.ROOT) },
            )
        // The add button only shows while the row is hovered or the button is focused.
        Box(
            modifier = Modifier.alpha(if (isHover || isFocused) 1f else 0f)
                .onFocusChanged { isFocused = it.hasFocus },
        ) {
            // The button is hidden through alpha rather than removed, so it keeps its 26dp slot
            // and the row width does not change on hover. Alpha does not block input, so it can
            // still be clicked or focused while invisible.
            IconButton(onAdd, "Add $label", size = 26.dp) {
                Icon(ConductorIcons.plus, size = 12.dp, tint = ConductorChromeTokens.textMuted)
            }
        }
    }
}

// Start inset for rows that have no leading content.
private val EndPlaceholderWidth = 26.dp

// Calls [onDoubleTap] on a second primary-button press within the platform
// double-tap timeout; the pointer events are not consumed.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Modifier.onDoubleTap(onDoubleTap: (() -> Unit)?): Modifier {
    // With no callback, the modifier is returned unchanged and no pointer handler is installed.
    if (onDoubleTap == null) return this
    // The pointer handler is installed once, and rememberUpdatedState lets it call the latest
    // callback after recomposition.
    val action by rememberUpdatedState(onDoubleTap)
    val window = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // A one-slot array holds the time of the previous press; writing to it does not trigger
    // recomposition.
    val lastDown = remember { arrayOfNulls<Long>(1) }
    return onPointerEvent(PointerEventType.Press) {
        val change = it.changes.firstOrNull()
        // Only unconsumed primary-button presses count, and the first change stands for the whole
        // event.
        if (it.button == PointerButton.Primary && change != null && !change.isConsumed) {
            val last = lastDown[0]
            // For example, with a 300ms window, presses at 1000 and 1250 differ by 250, which is
            // within the window, so they fire. The slot is then cleared, so a third press at 1400
            // starts a new pair instead of firing again.
            val isDouble = last != null && change.uptimeMillis - last <= window
            lastDown[0] = if (isDouble) null else change.uptimeMillis
            if (isDouble) action()
        }
    }
}

// Returns a stable callback that hands [id] to the enclosing library's flow handler.
@Composable
fun rememberSelectAction(id: String): () -> Unit {
    // The handler comes from the nearest provider of LocalSelectFlow in the composition.
    val onSelect = LocalSelectFlow.current
    // The callback is keyed on both the handler and the id, so it keeps the same identity across
    // recompositions until either of them changes.
    return remember(onSelect, id) {
        { onSelect(id) }
    }
}
