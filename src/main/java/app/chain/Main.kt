/*
 * Starts the desktop app on a workspace folder and lays out its single window. ChainState is the
 * shared state. The left column lists library items, chains and flows. The right pane is chosen
 * from that state: an empty message when no chain is open, the last opened scenario when any are
 * stacked, or otherwise the open chain's screen. Composition locals give descendants a flow-adding
 * callback, a Mermaid renderer and a tab bar. Text in state.log shows in a dialog.
 */
package app.chain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import java.io.File

/** Opens one window on the workspace folder given as the first argument. */
fun main(args: Array<String>) {
    // With no argument the current directory is used. The path is made absolute before ChainState
    // receives it.
    val state = ChainState(File(args.firstOrNull() ?: ".").absoluteFile)
    application {
        // Closing the window ends the whole application.
        Window(::exitApplication, rememberWindowState(width = 1280.dp, height = 820.dp), title = "Chains: ${state.root.name}") {
            ChainApp(state)
        }
    }
}

/** Shows a chain's Mermaid text as it is. */
object MermaidTextRenderer : ExtensionRenderer {
    @Composable
    override fun render(extension: String) {
        Text(extension, color = ConductorChromeTokens.textMuted, fontFamily = AppFonts.mono, fontSize = 11.sp)
    }
}

@Composable
fun ChainApp(state: ChainState) {
    // Created once and shared by the chain and flow lists below.
    val selection = remember { FlowSelection() }
    val open = state.openChain
    val picked = state.pickedFlows
    // Toggles membership and assigns a new set: with {a, b} picked, picking a leaves {b} and
    // picking c gives {a, b, c}.
    val pick = { id: String -> state.pickedFlows = if (id in picked) picked - id else picked + id }
    // Does nothing while no chain is open. The flow:: prefix matches the one ItemCallbacks
    // removes. The trailing Unit makes the lambda a (String) -> Unit.
    val addFlow = { id: String -> open?.let { state.actions.onStepAdd(it, "flow::$id") }; Unit }
    CompositionLocalProvider(
        LocalSelectFlow provides addFlow,
        LocalExtensionRenderer provides MermaidTextRenderer,
        LocalTabs provides Tabs { TabBar(it) },
    ) {
        Row(Modifier.fillMaxSize().background(ConductorChromeTokens.bg)) {
            Column(Modifier.width(320.dp).fillMaxHeight()) {
                // Adds every picked flow and then empties the picks. takeIf passes null while no
                // chain is open.
                val addPicked = { picked.forEach(addFlow); state.pickedFlows = emptySet() }
                libraryList(state, picked, pick, Modifier.weight(1f), addPicked.takeIf { open != null })
                HDivider()
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // The open chain goes in as a set of zero or one names. Choosing a chain also
                    // clears openedChains, so the right pane shows that chain's screen rather than
                    // an older scenario.
                    FlowListScreen.showChains(state, state.chains, setOfNotNull(open), selection) { name ->
                        state.openChain = name
                        state.openedChains.clear()
                    }
                    FlowListScreen.showFlows(state, picked, selection, pick)
                }
            }
            when {
                open == null -> Column(Modifier.weight(1f)) { EmptyStateView.show("Open a chain from the list") }
                // Shows the most recently opened scenario. Back and Close both call state.back.
                state.openedChains.isNotEmpty() -> ScenarioPanel(
                    state,
                    state.openedChains.last(),
                    onNameRejected = { state.log = "Rejected name \"$it\": a name is one line, not blank" },
                    onRename = { chain, name -> state.actions.onRename(chain, name) },
                    onAddUnit = { chain, _ -> state.addUnit(chain) },
                    onBack = state::back,
                    showHeader = true,
                    onClose = state::back,
                    modifier = Modifier.weight(1f),
                )
                else -> ChainScreen(
                    state,
                    open,
                    onSelect = { state.actions.onEdit(open, it) },
                    onHide = { state.actions.onRemove(open, it) },
                    onEdit = { name -> state.findEntry(name)?.let(state::editFlow) ?: state.actions.onEdit(open, name) },
                    onRename = { state.actions.onRename(open, it) },
                    onAdd = state::addUnit,
                    onBack = state::back,
                    showHeader = true,
                    onClose = { state.openChain = null },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // A rejected rename writes here as well, so it shows in this same dialog. Dismissing or
        // pressing Close sets log back to null.
        state.log?.let { log ->
            AlertDialog(
                onDismissRequest = { state.log = null },
                confirmButton = { ConductorButton("Close", { state.log = null }) },
                text = { Text(log, fontFamily = AppFonts.mono, fontSize = 12.sp) },
                containerColor = ConductorChromeTokens.bg2,
                textContentColor = ConductorChromeTokens.text,
            )
        }
    }
}
