/*
 * Row composables for chain screens. There is a lazy-list row that delegates to
 * ItemsIndexedContent, a selectable step row with inline rename, and the full chain item row with
 * drag handle, status, timings and per-step actions. Rows keep only local UI state such as a
 * rename draft. Everything else arrives as parameters and goes back through callbacks, except the
 * schedule toggle, which edits ChainState.schedules directly. Status is read from ChainState by
 * chain, index and item, so each row shows the result for its own position.
 */
package app.chain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens as Tokens
import ge.devtool.app.ui.chrome.*
import java.text.SimpleDateFormat
import java.util.Date

/** A clock time "HH:mm:ss" of an epoch-millisecond value. */
internal fun clockText(ms: Long): String = SimpleDateFormat("HH:mm:ss").format(Date(ms))

@Composable
fun LazyItemScope.SlotRow(
    index: Int,
    item: String,
    group: SlotGroup,
    chain: ChainState,
    groupName: String,
    callbacks: ItemCallbacks,
    selection: MutableState<Pair<Int, Slot>?>,
    onEdit: (String) -> Unit,
    onRename: (String) -> Unit,
    onHide: (String) -> Unit,
    onSelect: (String) -> Unit,
    pending: MutableState<DragItem?>,
    lazyState: LazyListState,
    filter: MutableState<String>,
    draft: MutableState<String?>,
) {
    // ItemsIndexedContent returns a function that is invoked at once with this lazy item scope and
    // the row index. The lambdas adapt its callbacks, passing an id for edits and a name for
    // renames and hides.
    ItemsIndexedContent(
        group.items, group, chain, groupName, callbacks, selection,
        { onEdit(it.id) }, onSelect, { onRename(it.name) }, { onHide(it.name) },
        pending, lazyState, filter, draft,
    )(this, index)
}

@Composable
fun StepRow(
    scenarioName: String,
    step: String,
    index: Int,
    selectedStep: StepSelection?,
    selectedIndex: Int?,
    status: SlotStatus,
    onSelectStep: (String, Int) -> Unit,
    onDeselectStep: () -> Unit,
    mermaidText: String?,
    onRename: (String, String) -> Unit,
    onRequestRename: (String, Int) -> Unit,
) {
    // Both the index and the name must match, so a row with the same step name at another position
    // stays unselected.
    val selected = selectedIndex == index && selectedStep?.name == step
    // The draft resets to the step name when the scenario or the step changes, and otherwise
    // survives recomposition.
    var text by remember(scenarioName, step) { mutableStateOf(step) }
    Column(Modifier.fillMaxWidth().background(if (selected) GlassFills.wash else Color.Transparent)) {
        Row(
            Modifier.fillMaxWidth().clickable { if (selected) onDeselectStep() else onSelectStep(step, index) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${index + 1}", color = Tokens.textMuted, fontFamily = AppFonts.mono, fontSize = 12.sp)
            Text(step, color = Tokens.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            StatusDot(toneFor(status))
            ChainButton("Rename") { onRequestRename(step, index) }
        }
        // Only the selected row shows the Mermaid text and the rename field. OK passes the
        // original step name together with the edited text.
        if (selected) {
            Column(Modifier.padding(start = 32.dp, end = 8.dp, bottom = 8.dp)) {
                mermaidText?.let {
                    Text(it, color = Tokens.textMuted, fontFamily = AppFonts.mono, fontSize = 11.sp)
                }
                InlineField(text, { text = it }, { onRename(step, text) })
            }
        }
    }
}

@Composable
private fun Glyph(glyph: String, description: String, onClick: () -> Unit) {
    IconButton(onClick, description, size = 24.dp) {
        Text(glyph, color = Tokens.textMuted, fontSize = 12.sp)
    }
}

@Composable
fun ChainItemRow(
    modifier: Modifier,
    number: Int,
    isFirst: Boolean,
    isLast: Boolean,
    isFlow: Boolean,
    isSlot: Boolean,
    isChain: Boolean,
    routeInfo: SlotGroup?,
    flowStep: ScenarioEntry?,
    slotInfo: Slot?,
    chainRef: SlotGroup?,
    item: String,
    launchState: StepLaunch,
    startedAt: Long,
    finishedAt: Long,
    stepRef: ItemRef,
    launchText: String?,
    output: String?,
    onShowOutput: () -> Unit,
    selectedValue: Slot?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggleSelection: (Slot) -> Unit,
    onOpen: () -> Unit,
    onOpenFlow: (ScenarioEntry) -> Unit,
    onOpenFlowStep: (ScenarioEntry) -> Unit,
    onEdit: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDelete: () -> Unit,
    onRunFrom: () -> Unit,
    onRunStep: () -> Unit,
    onRenameStep: (String) -> Unit,
    flowGraph: ChainState,
    pendingItem: DragItem?,
    onBeginPending: () -> Unit,
    onDrag: (Float) -> Unit,
    onCancelPending: () -> Unit,
) {
    // The drag gesture outlives recompositions, so it reads the latest callbacks.
    val begin by rememberUpdatedState(onBeginPending)
    val drag by rememberUpdatedState(onDrag)
    val cancel by rememberUpdatedState(onCancelPending)
    // The rename draft starts from the raw item when Aa is pressed, and it is dropped whenever the
    // item changes.
    var renaming by remember(item) { mutableStateOf<String?>(null) }
    // statusOf returns null when no result is stored for this position; that case is shown as
    // Idle.
    val status = flowGraph.statusOf(stepRef.chain, stepRef.index, stepRef.item) ?: SlotStatus.Idle
    // Takes the first name available, in order: flow name, slot label, referenced chain, route
    // name, then the raw item.
    val title = flowStep?.name ?: slotInfo?.label ?: chainRef?.name ?: routeInfo?.name ?: item
    // Only the first and last rows get rounded corners, so consecutive rows read as one card.
    val top = if (isFirst) 8.dp else 0.dp
    val bottom = if (isLast) 8.dp else 0.dp
    // number is one-based, so the id and the drag highlight use number - 1 to match the zero-based
    // row index.
    Column(
        modifier.uiId("step.row.${number - 1}").fillMaxWidth()
            .clip(RoundedCornerShape(top, top, bottom, bottom)).background(Tokens.bg2),
    ) {
        if (!isFirst) HDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The handle is highlighted while this row's drag is pending. The pointerInput key is
            // Unit, so one gesture detector lives for the row's whole lifetime.
            Text(
                "⠿",
                color = if (pendingItem?.index == number - 1) Tokens.Indigo else Tokens.TextDim,
                modifier = Modifier.pointerInput(Unit) {
                    // A finished drag and a cancelled drag both call cancel. Each move is
                    // consumed, so parents such as the list do not also act on it, and only its
                    // vertical part is passed on.
                    detectDragGestures(
                        onDragStart = { begin() },
                        onDragEnd = { cancel() },
                        onDragCancel = { cancel() },
                    ) { change, amount ->
                        change.consume()
                        drag(amount.y)
                    }
                },
            )
            Text("$number", color = Tokens.textMuted, fontFamily = AppFonts.mono, fontSize = 12.sp)
            StatusDot(toneFor(status))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Double-click opens the flow step only when the row is a flow. Otherwise
                    // onDoubleClick is null and only single clicks are handled.
                    Text(
                        title,
                        color = Tokens.text,
                        fontSize = 13.sp,
                        modifier = Modifier.combinedClickable(
                            onDoubleClick = flowStep?.let { { onOpenFlowStep(it) } },
                            onClick = onOpen,
                        ),
                    )
                    if (isChain) ChainPill("chain", lit = false)
                    if (launchState.launches) ChainPill("launch", lit = true)
                    if (launchState.clearState) ChainPill("clears state", lit = false)
                }
                launchText?.let { Text(it, color = Tokens.textMuted, fontSize = 11.sp, maxLines = 2) }
                // Zero means the step has not started. A finished step appends its duration, for
                // example 10:00:00 · 1500 ms.
                if (startedAt > 0) {
                    val took = if (finishedAt > 0) " · ${finishedAt - startedAt} ms" else ""
                    Text(
                        clockText(startedAt) + took,
                        color = Tokens.textMuted,
                        fontFamily = AppFonts.mono,
                        fontSize = 11.sp,
                    )
                }
            }
            if (isFlow && flowStep != null) {
                IconButton({ onOpenFlow(flowStep) }, "Open flow", size = 24.dp) {
                    Icon(ConductorIcons.folder, size = 12.dp, tint = Tokens.textMuted)
                }
            }
            if (isSlot && slotInfo != null) {
                ChainPill("Select", selectedValue == slotInfo) { onToggleSelection(slotInfo) }
            }
            if (output != null) ChainButton("Output", onClick = onShowOutput)
            // remove returns false when the ref was not scheduled, and the ref is then added, so
            // one click toggles. Membership compares chain, index and item together.
            ScheduleToggle(hasSchedule = stepRef in flowGraph.schedules) {
                if (!flowGraph.schedules.remove(stepRef)) flowGraph.schedules.add(stepRef)
            }
            Glyph("✎", "Edit", onEdit)
            if (canMoveUp) Glyph("↑", "Move up", onMoveUp)
            if (canMoveDown) Glyph("↓", "Move down", onMoveDown)
            Glyph("»", "Run from here", onRunFrom)
            Glyph("▶", "Run step", onRunStep)
            // The rename field starts from the raw item, not the display title.
            Glyph("Aa", "Rename") { renaming = item }
            Glyph("✕", "Delete", onDelete)
        }
        renaming?.let { text ->
            Row(Modifier.padding(start = 48.dp, bottom = 8.dp)) {
                // OK passes the draft text and then closes the field.
                InlineField(text, { renaming = it }, { onRenameStep(text); renaming = null })
            }
        }
    }
}
