/*
 * Holds the whole workspace. It reads the folder tree once at construction into nodes, flows and
 * chains, keeps selection and navigation state, and runs chains on a background coroutine. Every
 * chain edit passes through update, which swaps in the changed SlotGroup and rewrites that chain's
 * file when its items differ. A run marks its steps Loading and then executes them in order
 * through exec and Device.run. Per-step status goes into statuses, while times and outputs go into
 * the active StepSession. pause, cancel and reset act on the single job, so only one chain runs at
 * a time.
 */
package app.chain

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.io.File

/**
 * The program's state, loaded from the workspace folder [root]: sub-folders are groups and the
 * folders below them nodes, `*.yaml` files are flows, `*.chain` files chains (one item a line), and
 * a `targets` file at the top lists the run targets. A changed chain is written back at once.
 */
class ChainState(val root: File) {
    /**
     * Folder nodes, fixed after init. Their ids are paths relative to root with forward slashes.
     */
    private val nodes: List<ScenarioNode>
    /**
     * Maps a chain name to its file so that edits and renames reach the disk. Two chain files with
     * the same base name share one entry, and the one with the later path wins.
     */
    private val chainFiles = HashMap<String, File>()
    var flows by mutableStateOf(listOf<ScenarioEntry>())
        private set
    var chains by mutableStateOf(listOf<SlotGroup>())
        private set
    /**
     * Read once at construction. Lines are trimmed and blank ones dropped; with no targets file
     * the list is empty.
     */
    val targets: List<String> = File(root, "targets").takeIf { it.isFile }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    var activeSession by mutableStateOf<StepSession?>(null)
        private set

    /** Last results: of flows and chains by id, of steps by [stepKey]. */
    var statuses by mutableStateOf(mapOf<String, SlotStatus>())
        private set
    /**
     * ItemRef equality makes membership depend on chain, index and item together.
     */
    val schedules = mutableStateListOf<ItemRef>()
    var log by mutableStateOf<String?>(null)
    val actions = ChainActions(this)

    /** The chain in [ChainScreen], and the chains opened from its steps, shown in [ScenarioPanel]. */
    var openChain by mutableStateOf<String?>(null)
    val openedChains = mutableStateListOf<String>()
    var pickedFlows by mutableStateOf(setOf<String>())
    /**
     * The current step index per chain, set by select and read by slot. slot returns null when the
     * stored index is past the end of the items.
     */
    private val current = mutableStateMapOf<String, Int>()

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later runs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * True while running is allowed. A run suspends on this flow between steps while it is false.
     */
    private val resumed = MutableStateFlow(true)
    private var job: Job? = null
    /**
     * dragFrom and dragged carry the drag offset across dragStep calls until a whole row has been
     * crossed.
     */
    private var dragFrom: DragItem? = null
    private var dragged = 0f

    init {
        // Every folder except root becomes a node, sorted by path so parents come before children.
        // Only folders directly under root have no parent, so only they count as groups.
        val dirs = root.walkTopDown().filter { it.isDirectory && it != root }.sortedBy { it.path }.toList()
        nodes = dirs.map { dir -> ScenarioNode(idOf(dir), dir.name, dir.parentFile.takeIf { it != root }?.let(::idOf)) }
        // Files directly in root, such as targets, are skipped.
        val files = root.walkTopDown().filter { it.isFile && it.parentFile != root }.sortedBy { it.path }.toList()
        flows = files.filter { it.extension == "yaml" }.map { file ->
            val node = idOf(file.parentFile)
            // The id is the relative path without .yaml. For example, a/b/c.yaml gives id a/b/c,
            // node a/b and group a.
            ScenarioEntry(idOf(file).removeSuffix(".yaml"), file.nameWithoutExtension, node.substringBefore('/'), node, file.readText())
        }
        chains = files.filter { it.extension == "chain" }.map { file ->
            chainFiles[file.nameWithoutExtension] = file
            // Each non-blank line, trimmed, is one item. Every chain starts with all targets as
            // its tabs and the first target as its tab, which is null when there are none.
            val items = file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
            SlotGroup(file.nameWithoutExtension, idOf(file.parentFile).substringBefore('/'), items, targets, targets.firstOrNull())
        }
    }

    private fun idOf(file: File) = file.relativeTo(root).invariantSeparatorsPath

    val groups: List<ScenarioNode> get() = nodes.filter { it.parentId == null }

    /** The target the active session runs on, or none. */
    val openTabs: List<String>
        get() = listOfNotNull(activeSession?.takeIf { it.state != StepSession.State.DONE }?.let { findGroup(it.itemId)?.tab })

    fun back() {
        // Closes the most recently opened chain. Once none are stacked, it closes the main chain.
        if (openedChains.isNotEmpty()) openedChains.removeAt(openedChains.lastIndex) else openChain = null
    }

    /** Shows [name] in [ScenarioPanel] above the chain it was opened from. */
    fun showChain(name: String) {
        // Skips a name equal to the top of the stack, or to the main chain when the stack is
        // empty, so opening the same chain twice stacks it once.
        if (name != (openedChains.lastOrNull() ?: openChain)) openedChains.add(name)
    }

    fun nodeFlows(nodeId: String) = flows.filter { it.nodeId == nodeId }
    fun childNodes(nodeId: String) = nodes.filter { it.parentId == nodeId }

    /** Flows at or below the node. */
    fun nodeFlowCount(nodeId: String) = flows.count { it.nodeId == nodeId || it.nodeId.startsWith("$nodeId/") }

    fun statusOf(id: String) = statuses[id] ?: SlotStatus.Idle
    /**
     * Returns null, not Idle, for a step with no recorded result.
     */
    fun statusOf(chain: String, index: Int, item: String) = statuses[stepKey(chain, index, item)]
    // A chain name has no line break, so a step's key never starts like a flow id.
    private fun stepKey(chain: String, index: Int, item: String) = "$chain\n${StepKeys.keyFor(index, item)}"

    fun findGroup(name: String) = chains.firstOrNull { it.name == name }
    fun findEntry(id: String) = flows.firstOrNull { it.id == id }

    /** The chain named by a `chain::` item or by an item that is a chain's name. */
    fun chainOf(item: String) = findGroup(item.removePrefix("chain::"))?.takeIf { NameValidator.isChain(item) || !item.contains("::") }

    /** The chain's current step. */
    fun slot(chain: String): ItemRef? {
        // Returns null when nothing is selected yet or the stored index is past the current items.
        val index = current[chain] ?: return null
        return findGroup(chain)?.items?.getOrNull(index)?.let { ItemRef(chain, index, it) }
    }

    fun select(chain: String, index: Int) { current[chain] = index }

    fun stateAt(chain: String, index: Int, item: String) = StepLaunch.of(itemDetails(item))
    /**
     * Null for items that are not known flows. countBulletItems is applied to the flow's text.
     */
    fun itemSummary(name: String) = itemDetails(name)?.let { "${countBulletItems(it)} steps" }
    /**
     * Both flow::id and a bare id find the flow.
     */
    fun itemDetails(name: String) = findEntry(name.removePrefix("flow::"))?.text

    /** A Mermaid `graph LR` of a chain's items. */
    fun mermaidText(item: String): String? {
        // Null unless the item resolves to a chain.
        val chain = chainOf(item) ?: return null
        // Nodes are named s0, s1 and so on by position, and double quotes become single quotes so
        // labels stay inside the brackets. For example, items a, b give s0["a"], s1["b"] and the
        // edge s0 --> s1.
        val nodes = chain.items.mapIndexed { i, step -> "    s$i[\"${step.replace("\"", "'")}\"]" }
        val edges = chain.items.indices.zipWithNext { a, b -> "    s$a --> s$b" }
        return (listOf("graph LR") + nodes + edges).joinToString("\n")
    }

    fun tabOrder() = targets

    internal fun update(chain: String, change: (SlotGroup) -> SlotGroup) {
        val group = findGroup(chain) ?: return
        val changed = change(group)
        // Replacement is by identity, so only the chain found above changes even when another
        // chain has the same name.
        chains = chains.map { if (it === group) changed else it }
        // Only an items change touches the disk; tab changes stay in memory. The file gets one
        // item per line with a trailing newline.
        if (changed.items != group.items) chainFiles[chain]?.writeText(changed.items.joinToString("\n", postfix = "\n"))
    }

    /**
     * Copies the items into a mutable list, applies the change, and saves through update.
     */
    internal fun edit(chain: String, change: MutableList<String>.() -> Unit) = update(chain) { it.copy(items = it.items.toMutableList().apply(change)) }

    /** Adds a step named `unit N`, with the first free N. */
    fun addUnit(chain: String) {
        val items = findGroup(chain)?.items ?: return
        // Counts up from 1. For example, with unit 1 and unit 3 present it adds unit 2.
        edit(chain) { add("unit " + generateSequence(1) { it + 1 }.first { "unit $it" !in items }) }
    }

    internal fun renameChain(old: String, name: String) {
        // Returns with no change when no file is known for the old name.
        val file = chainFiles.remove(old) ?: return
        val moved = File(file.parentFile, "$name.chain")
        file.renameTo(moved)
        chainFiles[name] = moved
        chains = chains.map { if (it.name == old) it.copy(name = name) else it }
        // Every chain:: reference to the old name is rewritten to the new name. update saves only
        // the chains whose items actually changed.
        for (chain in chains) edit(chain.name) { replaceAll { if (it == "chain::$old") "chain::$name" else it } }
        if (openChain == old) openChain = name
        // Keeps the navigation stack and the main chain pointing at the renamed chain.
        openedChains.replaceAll { if (it == old) name else it }
    }

    fun editFlow(flow: ScenarioEntry) { pickedFlows = pickedFlows + flow.id }
    fun editSlots(chain: String) = showChain(chain)
    fun editChain(chain: SlotGroup) = showChain(chain.name)
    fun editRoute(route: SlotGroup) = showChain(route.name)
    fun moveStepUp(chain: String, index: Int) = move(chain, index, index - 1)
    fun moveStepDown(chain: String, index: Int) = move(chain, index, index + 1)
    fun removeStep(chain: String, index: Int) = edit(chain) { removeAt(index) }
    fun runFrom(chain: String, index: Int, item: String, ref: ItemRef) = run(chain, from = index)
    fun runStep(chain: String, index: Int, item: String, ref: ItemRef) = run(chain, only = index)

    fun renameStep(chain: String, index: Int, item: String, text: String) {
        // Blank or multi-line text is ignored. The stored step is trimmed.
        if (isValid(text)) edit(chain) { set(index, text.trim()) }
    }

    /**
     * An out-of-range target leaves the items unchanged, so moving the first step up or the last
     * step down does nothing and nothing is written.
     */
    private fun move(chain: String, from: Int, to: Int) = edit(chain) { if (to in indices) add(to, removeAt(from)) }

    /** Moves the dragged row by whole rows of the drag offset. */
    fun dragStep(chain: String, group: SlotGroup, listState: LazyListState, pending: MutableState<DragItem?>, offset: Float) {
        // A new DragItem, compared by identity, resets the accumulated offset.
        val drag = pending.value ?: return
        if (drag !== dragFrom) dragged = 0f
        dragFrom = drag
        dragged += offset
        // The dragged row must be visible so its height in pixels is known. Otherwise the offset
        // is kept and nothing moves.
        val row = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == drag.index }?.size ?: return
        // toInt truncates toward zero, so up and down drags behave alike. For example, row height
        // 40 with 95 accumulated at index 2 moves the row to index 4 and carries 15.
        val to = (drag.index + (dragged / row).toInt()).coerceIn(0, group.items.lastIndex)
        if (to == drag.index) return
        dragged -= (to - drag.index) * row
        move(chain, drag.index, to)
        // The new DragItem goes into both dragFrom and pending, so the next call keeps the
        // leftover offset instead of resetting it.
        dragFrom = DragItem(to).also { pending.value = it }
    }

    /**
     * Called from the run coroutine and from UI actions alike. The lock makes each
     * read-modify-write of the immutable map atomic between callers, and a null status removes the
     * key.
     */
    private fun mark(key: String, status: SlotStatus?) = synchronized(this) {
        statuses = if (status == null) statuses - key else statuses + (key to status)
    }

    /**
     * Runs the chain's steps from [from] (or only the step [only]) on [target], on a coroutine, one
     * after the other, stopping at the first failure and honouring pause, resume and cancel between steps.
     */
    fun run(chain: String, target: String? = findGroup(chain)?.tab, from: Int = 0, only: Int? = null) {
        // An unknown chain starts nothing and leaves any current run alone.
        val group = findGroup(chain) ?: return
        // Cancelling the previous job keeps one run in flight; that job's finally block still
        // runs.
        job?.cancel()
        val session = StepSession(chain).also { activeSession = it }
        // When only is set, from is ignored. For example, only = 2 selects just index 2, while
        // from = 1 selects index 1 onward.
        val steps = group.items.withIndex().filter { (i, _) -> if (only != null) i == only else i >= from }
        // Steps in the run become Loading, and every other step's status is cleared, so stale
        // results outside the range disappear.
        for ((i, item) in group.items.withIndex()) mark(stepKey(chain, i, item), SlotStatus.Loading.takeIf { steps.any { it.index == i } })
        mark(chain, SlotStatus.Active)
        job = scope.launch {
            var result = SlotStatus.Idle
            try {
                for ((i, item) in steps) {
                    // yield lets a cancel take effect before each step starts.
                    yield()
                    // Pause is checked only between steps, so a step already executing finishes
                    // first.
                    if (!resumed.value) {
                        session.state = StepSession.State.PAUSED
                        resumed.first { it }
                        session.state = StepSession.State.RUNNING
                    }
                    val key = StepKeys.keyFor(i, item)
                    mark(stepKey(chain, i, item), SlotStatus.Active)
                    session.startTimes[key] = System.currentTimeMillis()
                    // Errors from exec are caught, so the failure message becomes the step's
                    // output.
                    val output = runCatching { exec(item, target) }
                    session.endTimes[key] = System.currentTimeMillis()
                    session.outputs[key] = output.getOrElse { "Failed: ${it.message}" }
                    result = if (output.isSuccess) SlotStatus.Success else SlotStatus.Failed
                    mark(stepKey(chain, i, item), result)
                    if (output.isFailure) break
                }
            } finally {
                // Steps that were never reached, after a failure or a cancel, lose their Loading
                // mark.
                for ((i, item) in steps) if (statusOf(chain, i, item) == SlotStatus.Loading) mark(stepKey(chain, i, item), null)
                // A cancelled job leaves the chain Idle. Otherwise the chain gets the last step's
                // result, or Idle when no step ran.
                mark(chain, if (isActive) result else SlotStatus.Idle)
                session.finishedAt = System.currentTimeMillis()
                session.state = StepSession.State.DONE
            }
        }
    }

    /** A step's output on the device; a chain's steps run one after the other, a slot gives its label. */
    private fun exec(item: String, target: String?): String {
        // A slot's output is its label. A chain item runs its chain's items recursively and joins
        // their outputs with newlines.
        if (NameValidator.isSlot(item)) return item.removePrefix("$")
        chainOf(item)?.let { chain -> return chain.items.joinToString("\n") { exec(it, target) } }
        val flow = findEntry(item.removePrefix("flow::"))
        // An unknown flow runs empty text through Device.run. A known flow also gets a status of
        // its own under its flow id.
        val output = runCatching { Device.run(target, flow?.text.orEmpty()) }
        flow?.let { mark(it.id, if (output.isSuccess) SlotStatus.Success else SlotStatus.Failed) }
        // Rethrows Device.run's failure, so run marks the step Failed.
        return output.getOrThrow()
    }

    fun pause(paused: Boolean) {
        // Setting the flow wakes a run that is waiting in resumed.first.
        resumed.value = !paused
        // The session state changes at once for the UI; the run sets it again at its next step
        // boundary.
        activeSession?.takeIf { it.state != StepSession.State.DONE }?.state =
            if (paused) StepSession.State.PAUSED else StepSession.State.RUNNING
    }

    fun cancel(chain: String) {
        // Only the active session's chain can be cancelled; other names are ignored.
        if (activeSession?.itemId == chain) job?.cancel()
    }

    /** Clears the chain's results. */
    fun reset(chain: String) {
        cancel(chain)
        // When a job exists, clearing waits until it completes, so its finally block cannot
        // re-mark statuses afterwards. invokeOnCompletion runs the handler immediately if the job
        // has already finished.
        job?.invokeOnCompletion { clear(chain) } ?: clear(chain)
    }

    private fun clear(chain: String) {
        if (activeSession?.itemId == chain) activeSession = null
        // Removes the chain's own key and its step keys, which start with the chain name and a
        // newline.
        statuses.keys.filter { it == chain || it.startsWith("$chain\n") }.forEach { mark(it, null) }
    }

    /** Each step's output and times in the chain's last run. */
    fun runLog(chain: String): String {
        // Only the active session is kept, so a log exists only for the most recently run chain.
        val session = activeSession?.takeIf { it.itemId == chain } ?: return "$chain has not run yet"
        val steps = findGroup(chain)?.items.orEmpty().withIndex().mapNotNull { (i, item) ->
            val key = StepKeys.keyFor(i, item)
            // Steps that never started are left out. An unfinished step shows 0 ms, because its
            // start time stands in for the missing end time.
            val start = session.startTimes[key] ?: return@mapNotNull null
            "${i + 1}. $item: ${statusOf(chain, i, item)} (${(session.endTimes[key] ?: start) - start} ms)\n" +
                session.outputs[key].orEmpty().prependIndent("   ")
        }
        // For example, "c: DONE" followed by "1. flow::a: Success (120 ms)" and that step's output
        // indented by three spaces.
        return (listOf("$chain: ${session.state}") + steps).joinToString("\n")
    }
}

typealias TabViewModel = ChainState
typealias ChainStateFlow = ChainState
typealias FlowGraph = ChainState
