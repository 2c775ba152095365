/*
 * Builds the Compose editor for one named slot group of a chain. It looks up the group and shows a
 * card with a filterable lazy list of its items, beside a side panel of slot chips. ChainScreen
 * owns a nullable draft name and passes it down through ChainColumn into buildItems and each row.
 * While the draft holds a name, the screen shows a text field with suggestions. Filter, selection
 * and pending-drag state are remembered per group name, so switching groups starts them fresh.
 */
package app.chain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.AddChip
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.SearchField
import ge.devtool.app.ui.chrome.uiId

@Composable
fun ChainScreen(
    chain: ChainState,
    groupName: String,
    onSelect: (itemName: String) -> Unit,
    onHide: (itemName: String) -> Unit,
    onEdit: (name: String) -> Unit,
    onRename: (name: String) -> Unit,
    onAdd: (name: String) -> Unit,
    onBack: () -> Unit = ::noOpAction,
    showHeader: Boolean = false,
    onClose: () -> Unit = ::noOpClose,
    modifier: Modifier = Modifier,
) {
    val group = chain.findGroup(groupName)
    // When no group has this name, only a missing-state card is drawn and the function returns
    // before any other state or layout is created.
    if (group == null) {
        InsetCard(modifier.fillMaxSize(), ChainStrings.missing())
        return
    }

    val draft = remember { mutableStateOf<String?>(null) }
    CardContainer(modifier.uiId("chain.view").fillMaxSize()) { panelWidth ->
        InsetCard(Modifier.weight(1f).fillMaxHeight()) {
            ChainColumn(
                groupName, chain, group, onBack, showHeader, onClose,
                onEdit, onRename, onHide, onSelect, onAdd, draft,
            )
        }
        SidePanel(panelWidth) { onDone ->
            SlotChips(chain, groupName, group, onDone)
        }
    }

    // Dismissing the field resets the draft to null, which removes it. A picked name goes to
    // onRename if it is already a slot of this group, otherwise to onEdit. A candidate counts as
    // known if it is a slot of the group or any entry in the chain.
    draft.value?.let { name ->
        ChainTextField(
            name,
            { draft.value = null },
            ChainSuggestions(
                onPick = { itemName -> onItemSelected(group, onExisting = onRename, onNew = onEdit, id = itemName) },
                isKnown = { candidate -> containsItem(group, chain, candidate) },
            ),
        )
    }
}

@Composable
private fun ColumnScope.ChainColumn(
    groupName: String,
    chain: ChainState,
    group: SlotGroup,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
    onEdit: (String) -> Unit,
    onRename: (String) -> Unit,
    onHide: (String) -> Unit,
    onSelect: (String) -> Unit,
    onAdd: (String) -> Unit,
    draft: MutableState<String?>,
) {
    // Keyed on groupName, so a different group gets a new empty filter instead of the previous
    // group's text.
    val filter = remember(groupName) { mutableStateOf("") }
    PagePanel(chain, group, onBack, showHeader, onClose, onEdit, content = { FilterBar(filter) })

    val selection = remember(groupName) { mutableStateOf<Pair<Int, Slot>?>(null) }
    val pending = remember(groupName) { mutableStateOf<DragItem?>(null) }
    val lazyState = rememberLazyListState()

    // Finds the position of the first item whose status is Active, or -1 if there is none. The
    // lambda destructures the indexed pairs so statusOf receives both the index and the item.
    val selectedIndex = group.items.withIndex().indexOfFirst { (index, item) ->
        chain.statusOf(groupName, index, item) == SlotStatus.Active
    }
    // Runs again only when selectedIndex changes, scrolling the list to the active row. A value of
    // -1 skips the scroll.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) lazyState.animateScrollToItem(selectedIndex)
    }

    // Keys stay unique when the same item appears more than once.
    val keyed = remember(group.items) {
        // Counts earlier occurrences of each item name. For example, items [a, b, a] in group g
        // give the keys g:a:0, g:b:0 and g:a:1.
        val seen = HashMap<String, Int>()
        group.items.map { item ->
            val n = seen[item] ?: 0
            seen[item] = n + 1
            "$groupName:$item:$n"
        }
    }

    // The first lambda maps a name to its entry's name, or to null when the chain has no such
    // entry.
    val callbacks = ItemCallbacks(
        { name -> chain.findEntry(name)?.name },
        chain::itemSummary,
        chain::itemDetails,
    )

    LazyColumn(
        modifier = Modifier.uiId("chain.slots").weight(1f).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        state = lazyState,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        buildItems(
            group, keyed, chain, groupName, callbacks, selection,
            onEdit, onRename, onHide, onSelect, pending, lazyState, filter, draft, onAdd,
        )
    }
}

@Composable
private fun SlotChips(chain: ChainState, groupName: String, group: SlotGroup, onClose: () -> Unit) {
    // toSet drops repeated item names, so the panel receives each name once. Each chip action
    // forwards to chain.actions together with the group name.
    ChainBody(
        chain,
        groupName,
        group.items.toSet(),
        { onSlotEdited(chain, groupName, it) },
        { onSlotRenamed(chain, groupName, it) },
        { onSlotRemoved(chain, groupName, it) },
        Modifier.fillMaxSize(),
        onClose,
    )
}

@Composable
private fun FilterBar(filter: MutableState<String>) {
    SearchField(filter.value, { filter.value = it }, "Filter items", Modifier.width(220.dp))
}

private fun LazyListScope.buildItems(
    group: SlotGroup,
    keys: List<String>,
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
    onAdd: (String) -> Unit,
) {
    // Each row's key is read from keys by position, so keys must match group.items in size and
    // order; ChainColumn builds it from the same list.
    itemsIndexed(
        group.items,
        key = { index, _ -> keys[index] },
    ) { index, item ->
        SlotRow(
            index, item, group, chain, groupName, callbacks, selection,
            onEdit, onRename, onHide, onSelect, pending, lazyState, filter, draft,
        )
    }

    // The placeholder is added only when the group has no items. The add row that follows is
    // always present under a fixed key.
    if (group.items.isEmpty()) item(content = ChainStrings.empty())

    item(key = "add-row") {
        Box(
            Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Passes group.name, taken from the group object rather than from the groupName
            // argument.
            AddChip("Add inline unit", { onAdd(group.name) })
        }
    }
}

private fun onSlotEdited(chain: ChainState, groupName: String, itemName: String) {
    chain.actions.onEdit(groupName, itemName)
}

private fun onSlotRenamed(chain: ChainState, groupName: String, itemName: String) {
    chain.actions.onRename(groupName, itemName)
}

private fun onSlotRemoved(chain: ChainState, groupName: String, itemName: String) {
    chain.actions.onRemove(groupName, itemName)
}

private fun onItemSelected(group: SlotGroup, onExisting: (String) -> Unit, onNew: (name: String) -> Unit, id: String) {
    // A name already among the group's slots goes to onExisting; any other name goes to onNew.
    if (id in group.slots) onExisting(id) else onNew(id)
}

private fun containsItem(group: SlotGroup, chain: ChainState, name: String): Boolean =
    name in group.slots || chain.findEntry(name) != null

/**
 * Default for onBack, and noOpClose below is the default for onClose, so callers may omit either
 * callback.
 */
private fun noOpAction() = Unit

private fun noOpClose() = Unit
