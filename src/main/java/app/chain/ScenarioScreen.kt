/*
 * Shows one scenario of a chain as a card of its steps beside a step picker in a side panel.
 * ScenarioPanel looks the scenario up and, if found, hands it to ScenarioStepsColumn. That column
 * renders the detail header with a filter box, the step list and an add button. The two share
 * pendingRename, owned by ScenarioPanel: a step row sets it to ask for a rename, and the text
 * field overlay clears it on close. Names pass isValid before reaching onRename, and rejected
 * names go to onNameRejected instead.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorTextField
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.uiId

/**
 * The defaults make Back and Close do nothing unless the caller supplies them.
 */
@Composable
fun ScenarioPanel(
    chain: ChainState,
    scenarioName: String,
    onNameRejected: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onAddUnit: (String, String) -> Unit,
    onBack: () -> Unit = {},
    showHeader: Boolean = false,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val scenario = chain.findGroup(scenarioName)
    // An unknown scenario shows only a message card and returns before any state is remembered.
    if (scenario == null) {
        ScenarioMessageCard("Scenario not found", modifier)
        return
    }
    // Read once here and given to every step row, so all rows show the scenario's overall status.
    val scenarioStatus = chain.statusOf(scenarioName)
    // Holds a step name and its index while a rename is pending. A non-null value shows the rename
    // overlay, and closing it sets the value back to null.
    val pendingRename = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // CardContainer supplies panelWidth to its content, which hands it on to SidePanel.
    CardContainer(modifier = modifier.uiId("scenario.view").fillMaxSize()) { panelWidth ->
        InsetCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
            ScenarioStepsColumn(
                scenarioName = scenarioName,
                chain = chain,
                scenario = scenario,
                onBack = onBack,
                showHeader = showHeader,
                onClose = onClose,
                onNameRejected = onNameRejected,
                scenarioStatus = scenarioStatus,
                onRename = onRename,
                onAddUnit = onAddUnit,
                pendingRename = pendingRename,
            )
        }
        SidePanel(panelWidth) { onDone ->
            val steps = scenario.items.toSet()
            // Remembered per chain and scenario so the picker receives the same callback across
            // recompositions.
            val onStepChosen = remember(chain, scenarioName) {
                { step: String -> chain.actions.onStepAdd(scenarioName, step) }
            }
            // The picker receives the steps already in the scenario as a set. Choosing one adds it
            // through onStepAdd, and onDone is the side panel's own close callback.
            StepPickerPanel(chain, steps, onStepChosen, Modifier.fillMaxSize(), onDone)
        }
    }
    // rename.first is the step's name, used as the starting text, and rename.second is its index,
    // which the overlay uses to select that step.
    val rename = pendingRename.value
    if (rename != null) {
        // Each remembered lambda is keyed on the values it captures, so it is rebuilt when the
        // step index, the scenario or the callbacks change.
        ChainTextField(
            initialValue = rename.first,
            onClose = { pendingRename.value = null },
            overlay = filterFor(
                chain,
                suggestions(chain, scenarioName),
                remember(chain, scenarioName, rename.second) { { chain.actions.onStepSelect(scenarioName, rename.second) } },
                remember(onRename, scenarioName, onNameRejected) { { name: String ->
                    if (isValid(name)) onRename(scenarioName, name) else onNameRejected(name)
                } },
            ),
        )
    }
}

/**
 * Written as a ColumnScope extension so the list below can use weight(1f) to fill the card's
 * height left under the header.
 */
@Composable
private fun ColumnScope.ScenarioStepsColumn(
    scenarioName: String,
    chain: ChainState,
    scenario: RouteInfo,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
    onNameRejected: (String) -> Unit,
    scenarioStatus: SlotStatus,
    onRename: (String, String) -> Unit,
    onAddUnit: (String, String) -> Unit,
    pendingRename: MutableState<Pair<String, Int>?>,
) {
    val filterText = remember(scenarioName) { mutableStateOf("") }
    // ShowDetail draws the scenario header, and the trailing lambda supplies the filter field as
    // extra content.
    chain.ShowDetail(scenario, onBack, showHeader, onClose, onNameRejected) {
        val text = filterText.value
        // Remembered on the state holder, so the text field keeps one callback across
        // recompositions.
        val onValueChange = remember(filterText) { { value: String -> filterText.value = value } }
        ConductorTextField(
            value = text,
            onValueChange = onValueChange,
            placeholder = "Filter units",
            modifier = Modifier.width(220.dp),
        )
    }
    // Keyed on scenarioName, so switching scenarios clears the selection, just as filterText is
    // cleared.
    val selectedIndex = remember(scenarioName) { mutableStateOf<Int?>(null) }
    val selectedStep = remember(scenarioName) { mutableStateOf<StepSelection?>(null) }
    // Not keyed on the scenario, so the scroll position carries over when scenarioName changes.
    val listState = rememberLazyListState()
    // Position of the first step whose slot is currently active, or -1.
    val activeIndex = scenario.items.withIndex().indexOfFirst { (idx, step) ->
        chain.statusOf(scenarioName, idx, step) == SlotStatus.Active
    }
    // Restarts only when activeIndex changes, so the list scrolls once per newly active step and
    // not on every recomposition. A value of -1 means nothing is active and nothing scrolls.
    LaunchedEffect(activeIndex) {
        if (activeIndex >= 0) listState.animateScrollToItem(activeIndex)
    }
    // Item keys stay unique when the same step occurs more than once.
    val keys = remember(scenario.items) {
        // counts records how often each step has been seen so far. For example, steps [a, b, a] in
        // scenario s give the keys "s:a:0", "s:b:0" and "s:a:1".
        val counts = mutableMapOf<String, Int>()
        scenario.items.map { step ->
            val occurrence = counts.getOrDefault(step, 0)
            counts[step] = occurrence + 1
            "$scenarioName:${step}:$occurrence"
        }
    }
    // spacedBy(0.dp) leaves no gap between rows. The padding goes around the whole list.
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(0.dp),
        state = listState,
        modifier = Modifier.uiId("scenario.steps").weight(1f).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // onSelectStep writes the same index to both selectedIndex and selectedStep, and
        // deselecting clears both, so the two always agree. onRequestRename fills pendingRename,
        // which opens the overlay in ScenarioPanel.
        val steps = scenario.items
        // Keys are looked up by position, so keys must match steps in length and order. It is
        // rebuilt whenever scenario.items changes.
        itemsIndexed(steps, key = { index, _ -> keys[index] }) { index, step ->
            StepRow(
                scenarioName = scenarioName,
                step = step,
                index = index,
                selectedStep = selectedStep.value,
                selectedIndex = selectedIndex.value,
                status = scenarioStatus,
                onSelectStep = { name, idx ->
                    chain.actions.onStepSelect(scenarioName, idx)
                    selectedIndex.value = idx
                    selectedStep.value = StepSelection(name, idx)
                },
                onDeselectStep = { selectedIndex.value = null; selectedStep.value = null },
                mermaidText = chain.mermaidText(step),
                onRename = { oldName, newName ->
                    if (isValid(newName)) onRename(scenarioName, newName) else onNameRejected(newName)
                },
                onRequestRename = { name, idx -> pendingRename.value = name to idx },
            )
        }
        // The placeholder row appears only for an empty scenario. The add row below is always
        // rendered last.
        if (scenario.items.isEmpty()) {
            // Placed before the add row, so an empty scenario shows this message above the button.
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No inline units yet",
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // A fixed key with no colon can never equal a step key, since every step key contains
        // colons.
        item(key = "add-row") {
            Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.CenterStart) {
                ConductorButton(
                    label = "Add inline unit",
                    onClick = { onAddUnit(scenarioName, scenario.name) },
                )
            }
        }
    }
}

/**
 * Fills the given space and centres one muted message. Used when the scenario lookup fails.
 */
@Composable
private fun ScenarioMessageCard(message: String, modifier: Modifier) {
    InsetCard(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = message,
                color = ConductorChromeTokens.textMuted,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Counts lines whose first non-blank text is "- ", so indented bullets count but "-a" and "* a" do
 * not. For example, "- a\n  - b\n* c" gives 2.
 */
fun countBulletItems(markdown: String): Int =
    markdown.lines().count { it.trimStart().startsWith("- ") }
