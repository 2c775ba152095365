/*
 * Renders one row of a chain's lazy list by index. The string item is classified as flow, slot,
 * chain or route, its details are looked up in FlowGraph and ChainInfo, and its run timing and
 * output are read from the active session. All of this goes to ChainItemRow together with action
 * callbacks that call FlowGraph mutations or the open handlers. Shared MutableState holders carry
 * the selection, the dragged item, the filter text and the shown output across rows.
 */
package app.chain

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Selection holds a single index and SlotValue pair, so choosing a value in one row clears the
 * choice in every other row.
 */
class ItemsIndexedContent(
    private val items: List<String>,
    private val chainInfo: ChainInfo,
    private val flowGraph: FlowGraph,
    private val chainName: String,
    private val callbacks: ChainCallbacks,
    private val selection: MutableState<Pair<Int, SlotValue>?>,
    private val onOpenFlow: (FlowStep) -> Unit,
    private val onOpenSlot: (String) -> Unit,
    private val onOpenChain: (ChainInfo) -> Unit,
    private val onOpenRoute: (RouteInfo) -> Unit,
    private val pendingItem: MutableState<DragItem?>,
    private val listState: LazyListState,
    private val filterText: MutableState<String>,
    private val draft: MutableState<String?>,
) {
    /**
     * The index must lie within items, or items[index] throws.
     */
    @Composable
    private fun RenderItem(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Every when below tests flow first, then slot, then chain, so an item that matches
        // several checks is treated by the first match; route is the fallback when none match.
        val isFlow = item.startsWith("flow::")
        val isSlot = NameValidator.isSlot(item)
        val isChain = NameValidator.isChain(item)
        val flowName = if (isFlow) item.removePrefix("flow::") else null
        val flowStep = flowName?.let { flowGraph.findEntry(it) }
        val slotInfo = if (isSlot) chainInfo.slots[item] else null
        val chainRef = if (isChain) flowGraph.findGroup(item.removePrefix("chain::")) else null
        // Routes are looked up with the same findGroup as chains but with the raw item, since
        // there is no prefix to strip.
        val routeInfo = if (!isFlow && !isSlot && !isChain) flowGraph.findGroup(item) else null
        val stepRef = chainInfo.refAt(index, item)
        val launchState = flowGraph.stateAt(chainName, index, item)
        // The step key combines index and item, so run outputs and times are found per position
        // rather than per name alone.
        val stepKey = StepKeys.keyFor(index, item)
        // Run results only apply when the active run belongs to this chain
        val run = flowGraph.activeSession?.takeIf { it.itemId == chainName }
        val output = run?.outputs?.get(stepKey)
        // A time of 0 means there is no active run for this chain or no recorded entry for this
        // step.
        val startedAt = run?.startTimes?.get(stepKey) ?: 0L
        val finishedAt = run?.endTimes?.get(stepKey) ?: 0L
        val launchText = callbacks.launchFor(item, chainInfo.slots, stepRef)
        // When a lookup returns null the title is empty, and with a filter such as "ab" the row is
        // then always hidden; with a blank filter every item renders.
        val title = when {
            isFlow -> flowStep?.name
            isSlot -> slotInfo?.label
            isChain -> chainRef?.name
            else -> routeInfo?.name
        } ?: ""
        // Returning early emits no row content, but the list still keeps an entry for this index.
        val filter = filterText.value
        // Hide items whose title doesn't match the current filter
        if (filter.isNotBlank() && !title.contains(filter, ignoreCase = true)) return
        // The row being dragged gets a plain Modifier without animateItem, so only the other rows
        // animate their placement.
        val modifier = if (pendingItem.value?.index == index) Modifier else with(scope) { Modifier.animateItem() }
        // Keyed on output, so the lambda is rebuilt when the output changes; calling it copies the
        // current output into draft.
        val onShowOutput = remember(output) { { draft.value = output } }
        // The row number is 1-based; isLast and the move limits are measured against
        // chainInfo.items, not items.
        ChainItemRow(
            modifier = modifier,
            number = index + 1,
            isFirst = index == 0,
            isLast = index == chainInfo.items.lastIndex,
            isFlow = isFlow,
            isSlot = isSlot,
            isChain = isChain,
            routeInfo = routeInfo,
            flowStep = flowStep,
            slotInfo = slotInfo,
            chainRef = chainRef,
            item = item,
            launchState = launchState,
            startedAt = startedAt,
            finishedAt = finishedAt,
            stepRef = stepRef,
            launchText = launchText,
            output = output,
            onShowOutput = onShowOutput,
            selectedValue = selection.value?.takeIf { it.first == index }?.second,
            canMoveUp = index > 0,
            canMoveDown = index < chainInfo.items.lastIndex,
            onToggleSelection = { value: SlotValue -> selection.value = index to value },
            onOpen = {
                when {
                    // Opening does nothing when the lookup failed; a slot is opened by its item
                    // string, not by its SlotInfo.
                    isFlow -> flowStep?.let(onOpenFlow)
                    isSlot -> slotInfo?.let { onOpenSlot(item) }
                    isChain -> chainRef?.let(onOpenChain)
                    else -> routeInfo?.let(onOpenRoute)
                }
            },
            onOpenFlow = onOpenFlow,
            onOpenFlowStep = { step: FlowStep -> onOpenFlow(step) },
            onEdit = {
                when {
                    isFlow -> flowStep?.let { flowGraph.editFlow(it) }
                    // Editing slots applies to the whole chain and runs even when slotInfo is
                    // null.
                    isSlot -> flowGraph.editSlots(chainName)
                    isChain -> chainRef?.let { flowGraph.editChain(it) }
                    else -> routeInfo?.let { flowGraph.editRoute(it) }
                }
            },
            onMoveUp = { flowGraph.moveStepUp(chainName, index) },
            onMoveDown = { flowGraph.moveStepDown(chainName, index) },
            onDelete = { flowGraph.removeStep(chainName, index) },
            onRunFrom = { flowGraph.runFrom(chainName, index, item, stepRef) },
            onRunStep = { flowGraph.runStep(chainName, index, item, stepRef) },
            onRenameStep = { text: String -> flowGraph.renameStep(chainName, index, item, text) },
            flowGraph = flowGraph,
            pendingItem = pendingItem.value,
            onBeginPending = { pendingItem.value = DragItem(index) },
            onDrag = { offset: Float -> flowGraph.dragStep(chainName, chainInfo, listState, pendingItem, offset) },
            onCancelPending = { pendingItem.value = null },
        )
    }

    /**
     * Delegates to RenderItem, so an instance can be called directly with a LazyItemScope and
     * index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RenderItem(scope, index)
    }
}
