package app.chain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import ge.devtool.app.ui.chrome.HDivider

/**
 * Renders a full page panel: provides the panel slot with the item's extension,
 * draws the step panel body, then the HeaderBar with its tab row, followed by a divider.
 *
 * [content] is the widget placed in the HeaderBar slot.
 */
@Composable
fun PagePanel(
    vm: TabViewModel,
    item: ItemView,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
    onTabSelected: (String) -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    // Only the step panel body sees this slot value; HeaderBar and TabRow are outside the provider
    // and read the enclosing one.
    CompositionLocalProvider(
        LocalPanelSlot provides { PanelExtension(vm, item) },
    ) {
        PagePanelBody(vm, item, onBack, showHeader, onClose)
    }
    // Tab order is recomputed only when the page lists or the tab lists change.
    val tabOrder = remember(vm.targets) {
        vm.tabOrder()
    }
    HeaderBar(
        HeaderModel(ColorUtil.fromKey(item.name), item.name, isGlobalItem(vm, item.name)),
        content,
        {
            TabRow(item.tabs, tabOrder, vm.openTabs) { order ->
                vm.actions.reorderTabs(item.name, order)
            }
        },
        onTabSelected,
    )
    HDivider()
}

/**
 * The step panel body: script name, run timing, slot status counts and the
 * launch callbacks for [item].
 */
@Composable
private fun PagePanelBody(
    vm: TabViewModel,
    item: ItemView,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
) {
    val uid = item.name
    // Null when the item has no script or no script has that id.
    val scriptName = item.scriptRef?.let { ref -> vm.flows.firstOrNull { it.id == ref }?.name }
    // Only the active session of this item supplies timing.
    val session = vm.activeSession?.takeIf { it.itemId == uid }

    // Running, succeeded and failed counts over the item's slots.
    val slotCounts = remember(vm.activeSession, vm.statuses, uid, item.items) {
        // Status is looked up by position as well as id, so a repeated slot id is counted once per
        // position.
        val statuses = item.items.mapIndexed { index, slotId ->
            vm.statusOf(uid, index, slotId)
        }
        // Slots in any other status are not counted, so the three totals can sum to less than the
        // slot count.
        Triple(
            statuses.count { it == SlotStatus.Active },
            statuses.count { it == SlotStatus.Success },
            statuses.count { it == SlotStatus.Failed },
        )
    }

    DetailContent(
        item,
        vm.statusOf(uid),
        scriptName,
        session?.startedAt ?: 0L,
        session?.finishedAt ?: 0L,
        slotCounts.first,
        slotCounts.second,
        slotCounts.third,
        StepLaunchPanelState(
            onRun = { vm.actions.openStep(uid) },
            onReset = { vm.actions.resetStep(uid) },
            onStart = { vm.actions.runStep(uid, item.tab) },
            session = session,
            onPause = vm.actions.pauseAll,
            onResume = vm.actions.resumeAll,
            onCancel = { vm.actions.cancelStep(uid) },
            item = vm.slot(uid),
            onSelect = { ref -> vm.actions.selectSlot(ref, item.tab) },
        ),
        { stepLogAction(vm, uid)() },
        { vm.actions.retry(uid) },
        onBack,
        showHeader,
        onClose,
        { name -> vm.actions.renameStep(uid, name) },
    )
}

/**
 * Renders the item's extension through the current renderer, if a renderer is set
 * and the item has an extension.
 */
@Composable
private fun PanelExtension(vm: TabViewModel, item: ItemView) {
    val renderer = LocalExtensionRenderer.current
    // The check is by identity and runs before remember, so with no renderer the extension is
    // never looked up.
    if (renderer === ExtensionRenderer.None) return
    val extension = remember(item, vm.chains) {
        vm.actions.extensionFor(item.name)
    }
    if (extension != null) {
        renderer.render(extension)
    }
}
