/*
 * Renders a collapsible tree of flows and a grouped list of chains from a ChainState. showFlows
 * walks each top-level group, then descends through child nodes recursively with showFlowNode,
 * adding one indent level per step and drawing leaf rows with showFlowStep. showChains buckets
 * chains by groupKey and renders one header per group that has chains. Expansion is read from and
 * toggled on the shared FlowSelection, and a row counts as selected when its step id or chain name
 * is in selectedIds.
 */
package app.chain

import androidx.compose.runtime.Composable

object FlowListScreen {

    @Composable
    fun showFlows(
        state: ChainState,
        selectedIds: Set<String>,
        selection: FlowSelection,
        onSelect: (String) -> Unit,
    ) {
        // Set once any group header is drawn; it alone decides whether the empty-state message is
        // shown.
        var any = false
        for (group in state.groups) {
            val groupSteps = state.nodeFlows(group.id)
            // Only child nodes passing hasMatchingContent are kept, and a group with no direct
            // steps and no kept nodes gets no header at all.
            val groupNodes = state.childNodes(group.id).filter { hasMatchingContent(it, state) }
            if (groupSteps.isEmpty() && groupNodes.isEmpty()) continue
            
            any = true
            val expanded = selection.isFlowExpanded(group.id)
            // This counts every flow whose groupId matches the group, so the header number can
            // differ from the rows shown under it.
            val countTotal = state.flows.count { it.groupId == group.id }
            
            renderHeader(
                depth = 0,
                label = group.name,
                flowCount = countTotal,
                isExpanded = expanded,
                icon = FlowComposables.flowHeader(),
                onTap = { selection.toggleFlow(group.id) },
            )
            
            // A collapsed group emits only its header; when expanded, direct steps come before
            // nested nodes.
            if (expanded) {
                groupSteps.forEach { step ->
                    showFlowStep(state, step, depth = 1, selectedIds.contains(step.id), onSelect = { onSelect(step.id) })
                }
                groupNodes.forEach { node ->
                    showFlowNode(state, node, depth = 1, selectedIds, selection, onSelect)
                }
            }
        }
        if (!any) EmptyStateView.show("No flows yet")
    }

    @Composable
    private fun showFlowStep(
        state: ChainState,
        step: ScenarioEntry,
        depth: Int,
        selected: Boolean,
        onSelect: () -> Unit,
    ) {
        // The row tone follows the step's status, and double-click uses its own remembered action
        // rather than onAdd.
        renderRow(
            depth = depth,
            label = step.name,
            tone = toneFor(state.statusOf(step.id)),
            isSelected = selected,
            selectedLabel = "in chain",
            onAdd = onSelect,
            onDoubleClick = rememberSelectAction(step.id),
        )
    }

    @Composable
    private fun showFlowNode(
        state: ChainState,
        node: ScenarioNode,
        depth: Int,
        selectedIds: Set<String>,
        selection: FlowSelection,
        onSelect: (String) -> Unit,
    ) {
        val byNode = state.nodeFlows(node.id)
        val filteredChildren = state.childNodes(node.id).filter { hasMatchingContent(it, state) }
        // Pruning matches showFlows, so an empty node renders nothing, not even a header. Depth
        // grows per level: a group is 0, its node 1, and that node's child 2.
        if (byNode.isEmpty() && filteredChildren.isEmpty()) return
        
        val expanded = selection.isNodeExpanded(node.id)
        // The header count comes from nodeFlowCount rather than byNode.size.
        renderHeader(
            depth = depth,
            label = node.name,
            flowCount = state.nodeFlowCount(node.id),
            isExpanded = expanded,
            icon = FlowComposables.nodeHeader(),
            onTap = { selection.toggleNode(node.id) },
        )
        if (expanded) {
            byNode.forEach { step ->
                showFlowStep(state, step, depth = depth + 1, selectedIds.contains(step.id), onSelect = { onSelect(step.id) })
            }
            filteredChildren.forEach { child ->
                showFlowNode(state, child, depth = depth + 1, selectedIds, selection, onSelect)
            }
        }
    }

    @Composable
    fun showChains(
        state: ChainState,
        chains: List<SlotGroup>,
        selectedIds: Set<String>,
        selection: FlowSelection,
        onSelect: (String) -> Unit,
    ) {
        // Rows follow the order of state.groups. A chain whose groupKey matches no group id
        // there is never rendered.
        val chainsByGroup = chains.groupBy { it.groupKey }
        var any = false
        for (group in state.groups) {
            // A group with no chains maps to an empty list and is skipped.
            val chainsForGroup = chainsByGroup[group.id] ?: emptyList()
            if (chainsForGroup.isEmpty()) continue
            
            any = true
            val expanded = selection.isFlowExpanded(group.id)
            renderHeader(
                depth = 0,
                label = group.name,
                flowCount = chainsForGroup.size,
                isExpanded = expanded,
                icon = FlowComposables.chainHeader(),
                onTap = { selection.toggleFlow(group.id) },
            )
            
            if (expanded) {
                // Chains use their name both for the status lookup and as the id passed to
                // onSelect.
                chainsForGroup.forEach { chain ->
                    val status = state.statusOf(chain.name)
                    showChainItem(depth = 1, chain, status, selectedIds.contains(chain.name), onSelect = { onSelect(chain.name) })
                }
            }
        }
        if (!any) EmptyStateView.show("No chains available")
    }

    @Composable
    private fun showChainItem(depth: Int, chain: SlotGroup, status: SlotStatus, selected: Boolean, onSelect: () -> Unit) {
        val leading = FlowComposables.slotContent()
        // The subtitle shows the slot count, so a chain with three slots reads "3 slots".
        renderRowLayout(
            depth = depth,
            label = chain.name,
            tone = toneFor(status),
            isSelected = selected,
            selectedLabel = "in chain",
            onAdd = onSelect,
            subtitle = "${chain.slots.size} slots",
            leading = leading,
        )
    }
}
