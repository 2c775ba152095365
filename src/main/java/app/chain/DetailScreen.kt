package app.chain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ge.devtool.app.ui.chrome.HDivider

@Composable
fun ChainStateFlow.ShowDetail(
    route: RouteInfo,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
    onTitleChange: (String) -> Unit = {},
    metaContent: @Composable () -> Unit = {},
) {
    val key = route.name
    val services = targets
    val configs = chains
    val nodes = openTabs
    val unionClones = statuses
    // Keyed on these four values, so collectSlots runs again only when one of them changes;
    // reading them into locals first makes them usable as keys.
    val allSlots = remember(services, configs, nodes, unionClones) {
        tabOrder()
    }

    // The body is emitted before the header bar and divider, so it comes first in the parent
    // layout.
    ShowDetailBody(route, onBack, showHeader, onClose)
    val color = ColorUtil.fromKey(key)
    val entry = HeaderModel(color, route.name, isGlobalItem(this, key))
    HeaderBar(entry, metaContent, {
        val tabsEntry = LocalTabs.current.tabBar
        tabsEntry(
            TabItem(
                key = key,
                tabs = route.tabs,
                activeTab = route.tab,
                onTabChange = { tab -> actions.selectTab(key, tab) },
            )
        )
        TabRow(
            tabs = route.tabs,
            allSlots = allSlots,
            clones = openTabs,
            onCloneChange = { cls -> actions.reorderTabs(key, cls) },
        )
    }, onTitleChange)
    HDivider()
}

@Composable
private fun ChainStateFlow.ShowDetailBody(
    route: RouteInfo,
    onBack: () -> Unit,
    showHeader: Boolean,
    onClose: () -> Unit,
) {
    val key = route.name
    val rootKey = route.scriptRef
    // Null when the route has no root id or no root entry matches it.
    val title = rootKey?.let { rk -> flows.firstOrNull { it.id == rk }?.name }
    val status = activeSession?.takeIf { it.itemId == key }
    val customName = chains
    val allSlotStatus = statuses
    val elements = route.items
    // Counts the element slots that are active, loading and failed.
    val slotCounts = remember(status, customName, allSlotStatus, key, elements) {
        // An element without a slot gives a null status and is counted in none of the three; for
        // example, [ACTIVE, null, FAILED] gives (1, 0, 1).
        val statuses = route.items.mapIndexed { index, element -> statusOf(key, index, element) }
        val active = statuses.count { it == SlotStatus.Active }
        val loading = statuses.count { it == SlotStatus.Loading }
        val failed = statuses.count { it == SlotStatus.Failed }
        Triple(active, loading, failed)
    }
    val elementState = statusOf(key)
    // With no stats for this key, both quotas show as 0.
    val nodeQuota = status?.startedAt ?: 0L
    val networkQuota = status?.finishedAt ?: 0L
    val (activeSlots, loadingSlots, failedSlots) = slotCounts
    val phase = status
    val launchItems = actions.pauseAll
    val stoppingItems = actions.resumeAll
    val elementStatus = slot(key)

    val panelState = StepLaunchPanelState(
        onRun = { actions.openStep(key) },
        onReset = { actions.resetStep(key) },
        onStart = { actions.runStep(key, route.tab) },
        session = phase,
        onPause = launchItems,
        onResume = stoppingItems,
        onStop = { actions.cancelStep(key) },
        item = elementStatus,
        onSelect = { ref -> actions.selectSlot(ref, route.tab) },
    )

    DetailContent(
        state = route,
        elementState = elementState,
        rootName = title,
        nodeQuota = nodeQuota,
        networkQuota = networkQuota,
        activeSlots = activeSlots,
        loadingSlots = loadingSlots,
        failedSlots = failedSlots,
        panelState = panelState,
        onLaunchAction = { stepLogAction(this, key).invoke() },
        onRetry = { actions.retry(key) },
        onBack = onBack,
        showHeader = showHeader,
        onCloseTab = onClose,
        onNameChange = { name -> actions.renameStep(key, name) },
    )
}
