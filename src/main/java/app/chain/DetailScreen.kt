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
    val key = route.key
    val services = registeredServices
    val configs = chainConfigs
    val nodes = chainNodes
    val unionClones = unionCloneNodes
    // Keyed on these four values, so collectSlots runs again only when one of them changes;
    // reading them into locals first makes them usable as keys.
    val allSlots = remember(services, configs, nodes, unionClones) {
        collectSlots()
    }

    // The body is emitted before the header bar and divider, so it comes first in the parent
    // layout.
    ShowDetailBody(route, onBack, showHeader, onClose)
    val color = ColorUtil.fromKey(key)
    val entry = HeaderModel(color, route.subtitle, summaryOf(key))
    HeaderBar(entry, metaContent, {
        val tabsEntry = LocalTabs.current.tabBar
        tabsEntry(
            TabItem(
                key = key,
                tabs = route.tab,
                activeTab = route.activeTab,
                onTabChange = { tab -> actions.selectTab(key, tab) },
            )
        )
        TabRow(
            tabs = route.tabs,
            allSlots = allSlots,
            clones = chainNodes,
            onCloneChange = { cls -> actions.updateClones(key, cls) },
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
    val key = route.key
    val rootKey = route.rootId
    // Null when the route has no root id or no root entry matches it.
    val title = rootKey?.let { rk -> rootEntries.firstOrNull { it.id == rk }?.name }
    val status = statsOf(key)
    val customName = customNames
    val allSlotStatus = slotStates
    val elements = route.elements
    // Counts the element slots that are active, loading and failed.
    val slotCounts = remember(status, customName, allSlotStatus, key, elements) {
        // An element without a slot gives a null status and is counted in none of the three; for
        // example, [ACTIVE, null, FAILED] gives (1, 0, 1).
        val statuses = route.elements.mapIndexed { index, element -> slotOf(key, index, element)?.status }
        val active = statuses.count { it == SlotStatus.ACTIVE }
        val loading = statuses.count { it == SlotStatus.LOADING }
        val failed = statuses.count { it == SlotStatus.FAILED }
        Triple(active, loading, failed)
    }
    val elementState = chainStatusOf(key)
    // With no stats for this key, both quotas show as 0.
    val nodeQuota = status?.nodeQuota ?: 0L
    val networkQuota = status?.networkQuota ?: 0L
    val (activeSlots, loadingSlots, failedSlots) = slotCounts
    val phase = launchPhase
    val launchItems = actions.launching
    val stoppingItems = actions.stopping
    val elementStatus = elementStatusOf(key)

    val panelState = StepLaunchPanelState(
        onOpenBrowser = { actions.open(key) },
        onRemove = { actions.remove(key) },
        onStart = { actions.start(key, route.tab) },
        phase = phase,
        launching = launchItems,
        stopping = stoppingItems,
        onStop = { actions.stop(key) },
        elementStatus = elementStatus,
        onElementStatusDisplay = { ref -> actions.showElementStatus(ref, route.tab) },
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
        onLaunchAction = { launchActionFor(key).invoke() },
        onRetry = { actions.retry(key) },
        onBack = onBack,
        showHeader = showHeader,
        onCloseTab = onClose,
        onNameChange = { name -> actions.rename(key, name) },
    )
}
