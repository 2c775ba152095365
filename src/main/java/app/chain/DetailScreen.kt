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
    // Keyed on these four values, so tabOrder runs again only when one of them changes.
    val allTabs = remember(targets, chains, openTabs, statuses) {
        tabOrder()
    }

    // The body is emitted before the header bar and divider, so it comes first in the parent
    // layout.
    ShowDetailBody(route, onBack, showHeader, onClose)
    val color = ColorUtil.fromKey(key)
    val header = HeaderModel(color, route.name, isGlobalItem(this, key))
    HeaderBar(header, metaContent, {
        val tabBar = LocalTabs.current.tabBar
        tabBar(
            TabItem(
                key = key,
                tabs = route.tabs,
                activeTab = route.tab,
                onTabChange = { tab -> actions.selectTab(key, tab) },
            )
        )
        TabRow(
            tabs = route.tabs,
            allTabs = allTabs,
            openTabs = openTabs,
            onTabsChange = { tabs -> actions.reorderTabs(key, tabs) },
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
    // Null when the route has no script or no flow has that id.
    val scriptName = route.scriptRef?.let { ref -> flows.firstOrNull { it.id == ref }?.name }
    val session = activeSession?.takeIf { it.itemId == key }
    // Counts the route's items that are active, loading and failed.
    val slotCounts = remember(session, chains, statuses, key, route.items) {
        // An item with no status yet gives null and is counted in none of the three; for example,
        // [ACTIVE, null, FAILED] gives (1, 0, 1).
        val statuses = route.items.mapIndexed { index, item -> statusOf(key, index, item) }
        val active = statuses.count { it == SlotStatus.Active }
        val loading = statuses.count { it == SlotStatus.Loading }
        val failed = statuses.count { it == SlotStatus.Failed }
        Triple(active, loading, failed)
    }
    // With no session for this route, both times show as 0.
    val startedAt = session?.startedAt ?: 0L
    val finishedAt = session?.finishedAt ?: 0L
    val (activeSlots, loadingSlots, failedSlots) = slotCounts

    val panelState = StepLaunchPanelState(
        onRun = { actions.openStep(key) },
        onReset = { actions.resetStep(key) },
        onStart = { actions.runStep(key, route.tab) },
        session = session,
        onPause = actions.pauseAll,
        onResume = actions.resumeAll,
        onStop = { actions.cancelStep(key) },
        item = slot(key),
        onSelect = { ref -> actions.selectSlot(ref, route.tab) },
    )

    DetailContent(
        chain = route,
        status = statusOf(key),
        scriptName = scriptName,
        startedAt = startedAt,
        finishedAt = finishedAt,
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
