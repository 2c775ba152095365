/*
 * Plain data for chains, library flows and folders, plus two Compose-state holders. StepSession is
 * filled by a run with per-step outputs and times. FlowSelection remembers which tree rows are
 * collapsed. SlotGroup is immutable, so an edit replaces the whole value, and its derived views
 * slots and scriptRef are recomputed on every read.
 */
package app.chain

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A chain: its [name] is also its id; [items] are `flow::id`, `chain::name`, `$slot` or inline unit names. */
data class SlotGroup(
    val name: String,
    val groupKey: String,
    val items: List<String>,
    val tabs: List<String>,
    val tab: String?,
) {
    /**
     * Keyed by the raw item; for example, "$user" maps to Slot("$user", "user"). Repeated slot
     * items collapse to one entry.
     */
    val slots: Map<String, Slot> get() = items.filter(NameValidator::isSlot).associateWith { Slot(it, it.removePrefix("$")) }

    /** Id of the first `flow::` item. */
    val scriptRef: String? get() = items.firstOrNull { it.startsWith("flow::") }?.removePrefix("flow::")

    /**
     * Pairs this chain's name with a position and an item. ItemRef equality compares all three.
     */
    fun refAt(index: Int, item: String) = ItemRef(name, index, item)
}

typealias RouteInfo = SlotGroup
typealias ItemView = SlotGroup
typealias ChainInfo = SlotGroup

/** A flow of the library; [nodeId] is its folder and [groupId] the group above it. */
data class ScenarioEntry(val id: String, val name: String, val groupId: String, val nodeId: String, val text: String)

typealias FlowStep = ScenarioEntry

/** A folder of the library; groups have no parent. */
data class ScenarioNode(val id: String, val name: String, val parentId: String?)

data class Slot(val name: String, val label: String)

typealias SlotValue = Slot

/** Loading means waiting its turn in a run. */
enum class SlotStatus { Idle, Loading, Active, Success, Failed }

data class ItemRef(val chain: String, val index: Int, val item: String)

data class DragItem(val index: Int)

data class StepSelection(val name: String, val index: Int)

/** One run of the chain [itemId]; outputs and times are keyed by [StepKeys.keyFor]. */
class StepSession(val itemId: String) {
    enum class State { RUNNING, PAUSED, DONE }

    /**
     * These fields are Compose state, so a screen that reads them recomposes when the run's
     * coroutine changes them.
     */
    var state by mutableStateOf(State.RUNNING)
    val isRunning get() = state == State.RUNNING
    /**
     * Taken when the session object is built, which ChainState.run does just before launching the
     * steps.
     */
    val startedAt = System.currentTimeMillis()
    var finishedAt by mutableStateOf<Long?>(null)
    val outputs = mutableStateMapOf<String, String>()
    val startTimes = mutableStateMapOf<String, Long>()
    val endTimes = mutableStateMapOf<String, Long>()
}

/** Expanded unless toggled; groups and nodes are kept apart. */
class FlowSelection {
    private val collapsedFlows = mutableStateMapOf<String, Boolean>()
    private val collapsedNodes = mutableStateMapOf<String, Boolean>()

    /**
     * A missing entry counts as expanded, so only ids that were toggled are ever stored.
     */
    fun isFlowExpanded(id: String) = collapsedFlows[id] != true
    /**
     * Stores the opposite of the current state. Toggling an expanded id stores true (collapsed);
     * toggling it again stores false.
     */
    fun toggleFlow(id: String) { collapsedFlows[id] = isFlowExpanded(id) }
    fun isNodeExpanded(id: String) = collapsedNodes[id] != true
    fun toggleNode(id: String) { collapsedNodes[id] = isNodeExpanded(id) }
}
