/*
 * Turns screen events into calls on one ChainState, each call naming the chain it acts on. Most
 * methods forward directly. onEdit, onRename, openStep and retry first look up the chain's current
 * step or its items. Edits go through ChainState.edit or update, which write a changed item list
 * back to the chain's file. Runs go through ChainState.run, which cancels any earlier run. Two
 * top-level helpers build a callback that fills the run log and test whether some other chain uses
 * a chain.
 */
package app.chain

/** What the screens do to a chain, each named by the chain. */
class ChainActions(private val state: ChainState) {
    fun onStepAdd(chain: String, item: String) = state.edit(chain) { add(item) }
    fun onStepSelect(chain: String, index: Int) = state.select(chain, index)

    /** Makes [item] the current step. */
    fun onEdit(chain: String, item: String) {
        // indexOf gives -1 when the item is absent, and takeIf drops that case, so nothing is
        // selected. With duplicate items the first match is selected.
        state.findGroup(chain)?.items?.indexOf(item)?.takeIf { it >= 0 }?.let { state.select(chain, it) }
    }

    /** Renames the current step. */
    fun onRename(chain: String, name: String) {
        // Does nothing until a step has been selected, because slot returns null when no index is
        // stored or the index is past the end of the items.
        state.slot(chain)?.let { state.renameStep(chain, it.index, it.item, name) }
    }

    /**
     * Removes every copy of the item, not just the first one.
     */
    fun onRemove(chain: String, item: String) = state.edit(chain) { removeAll { it == item } }
    fun reorderTabs(chain: String, tabs: List<String>) = state.update(chain) { it.copy(tabs = tabs) }
    fun selectTab(chain: String, tab: String) = state.update(chain) { it.copy(tab = tab) }
    /**
     * The target is passed as given, so a null target runs with null rather than with the chain's
     * selected tab that run would otherwise default to.
     */
    fun runStep(chain: String, target: String?) = state.run(chain, target)
    fun cancelStep(chain: String) = state.cancel(chain)
    fun resetStep(chain: String) = state.reset(chain)

    /** Opens the current step when it is a chain. */
    fun openStep(chain: String) {
        // Only a current step that names a chain, as chain::name or as a bare chain name, opens
        // anything. Flows and slots are ignored.
        state.slot(chain)?.let { state.chainOf(it.item) }?.let { state.showChain(it.name) }
    }

    /**
     * Pausing affects whichever run is active, whatever chain it belongs to.
     */
    val pauseAll: () -> Unit = { state.pause(true) }
    val resumeAll: () -> Unit = { state.pause(false) }

    /** Runs the picked step alone on [target]. */
    fun selectSlot(ref: ItemRef, target: String?) = state.run(ref.chain, target, only = ref.index)

    /** Runs the chain again from its first failed step. */
    fun retry(chain: String) {
        val items = state.findGroup(chain)?.items ?: return
        // statusOf gives null for steps with no recorded result, and null never equals Failed.
        // With no failed step the run starts at 0. For example, items a, b, c with b failed
        // restart at index 1, on the chain's selected tab.
        val failed = items.indices.firstOrNull { state.statusOf(chain, it, items[it]) == SlotStatus.Failed }
        state.run(chain, from = failed ?: 0)
    }

    /** Renames the chain, its file and every `chain::` reference to it. */
    fun renameStep(chain: String, name: String) {
        // The name is rejected when it is blank, spans lines, or is already a chain's name. It is
        // trimmed only after these checks.
        if (isValid(name) && state.findGroup(name) == null) state.renameChain(chain, name.trim())
    }

    fun extensionFor(chain: String) = state.mermaidText(chain)
}

/** Sets [ChainState.log] to the chain's run log. */
fun stepLogAction(state: ChainState, chain: String): () -> Unit = { state.log = state.runLog(chain) }

/** Whether another chain uses [chain] as a step. */
fun isGlobalItem(state: ChainState, chain: String) =
    state.chains.any { it.name != chain && ("chain::$chain" in it.items || chain in it.items) }
