package app.chain

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Session-scoped control panel for a chain step's run (or schedule). While the
 * session is running only [RunControl] + [SessionActions] are shown; otherwise
 * it renders [SessionActions] (when there is a session) above an optional
 * [StepItemRow] picker and the [StepControls] row.
 */
@Composable
fun StepLaunchPanel(
    state: StepLaunchPanelState,
    hideItem: Boolean,
    enabled: Boolean,
    title: String,
    modifier: Modifier,
    onDismiss: () -> Unit,
) {
    when {
        // A running session takes over the panel: the return below skips the item row and
        // StepControls entirely.
        state.session != null && state.session.isRunning -> {
            // RunControl's flag stays true while running and turns false only once the session
            // state reaches DONE.
            RunControl(state.onReset, state.session.state != StepSession.State.DONE)
            SessionActions(state.session, state.onRun)
            return
        }
        state.session != null ->
            SessionActions(state.session, state.onRun)
    }
    // The item row is suppressed when hideItem is set.
    if (!hideItem) state.item?.let { item ->
        StepItemRow(item, onSelect = { state.onSelect(item) }, modifier = modifier)
    }
    // Setting hideItem also passes isDisabled, so hiding the item disables these controls too.
    StepControls(
        isDisabled = hideItem,
        canRun = enabled,
        onStart = state.onStart,
        onStop = state.onStop,
        stopLabel = title,
        runningLabel = "Running",
        onPause = state.onPause,
        onResume = state.onResume,
        onCancel = state.onCancel,
        onClose = onDismiss,
    )
}
