/*
 * Compose views for a chain's detail pane and the control rows around it. They keep no state of
 * their own except DetailContent's pending rename text, which both opens the inline field and
 * holds what is typed. Every button passes its click straight to a caller callback, so these views
 * only arrange text and controls.
 */
package app.chain

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens as Tokens
import ge.devtool.app.ui.chrome.*

@Composable
fun DetailContent(
    chain: SlotGroup,
    status: SlotStatus,
    scriptName: String?,
    startedAt: Long,
    finishedAt: Long,
    activeSlots: Int,
    loadingSlots: Int,
    failedSlots: Int,
    panelState: StepLaunchPanelState,
    onLaunchAction: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    showHeader: Boolean,
    onCloseTab: () -> Unit,
    onNameChange: (String) -> Unit,
) {
    // Non-null while the chain is being renamed.
    var newName by remember(chain.name) { mutableStateOf<String?>(null) }
    val muted = Tokens.textMuted
    // uiId sets the test tag, so a chain named build is found as detail.build.
    Column(
        Modifier.uiId("detail.${chain.name}").fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showHeader) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChainButton("Back", onClick = onBack)
                // The name's weight of 1f takes the remaining width, which pushes Close to the
                // right edge with Back on the left.
                Text(
                    chain.name,
                    color = Tokens.text,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                ChainButton("Close", onClick = onCloseTab)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusDot(toneFor(status))
            Text(status.name, color = Tokens.text, fontSize = 12.sp)
            // The run's start and end times, 0 when there are none.
            if (startedAt > 0) Text("Started ${clockText(startedAt)}", color = muted, fontSize = 12.sp)
            // Each time is checked on its own, so a run that has started but not finished shows
            // only Started.
            if (finishedAt > 0) Text("Finished ${clockText(finishedAt)}", color = muted, fontSize = 12.sp)
        }
        // The Flow line is left out entirely when scriptName is null.
        scriptName?.let { Text("Flow: $it", color = muted, fontSize = 12.sp) }
        Text("Active $activeSlots · Waiting $loadingSlots · Failed $failedSlots", color = muted, fontSize = 12.sp)
        // The local holds a composable lambda. Calling it renders whatever was provided, between
        // the counts and the launch panel.
        LocalPanelSlot.current()
        // The panel is enabled only when the chain has items. Dismissing it calls onCloseTab, just
        // as the header's Close button does.
        StepLaunchPanel(
            panelState,
            hideItem = false,
            enabled = chain.items.isNotEmpty(),
            title = "Stop",
            modifier = Modifier,
            onDismiss = onCloseTab,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChainButton("Log", onClick = onLaunchAction)
            ChainButton("Retry", onClick = onRetry)
            // Seeds the field with the current name. Because newName is remembered with chain.name
            // as its key, a change of name resets it to null and closes the field.
            ChainButton("Rename chain") { newName = chain.name }
        }
        // Typing replaces newName. Submitting passes the latest text to onNameChange and then
        // clears newName, which removes the field.
        newName?.let { text ->
            InlineField(text, { newName = it }, { onNameChange(text); newName = null })
        }
    }
}

@Composable
fun RunControl(onReset: () -> Unit, isActive: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Running… appears only while isActive. Reset is always shown.
        if (isActive) Text("Running…", color = Tokens.Indigo, fontSize = 12.sp)
        ChainButton("Reset", onClick = onReset)
    }
}

@Composable
fun SessionActions(session: StepSession, onRun: () -> Unit) {
    // Empty when finishedAt is null, so an unfinished session reads "started X · 3 outputs" with
    // no finished part.
    val finished = session.finishedAt?.let { " · finished ${clockText(it)}" } ?: ""
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(session.state.name, color = Tokens.text, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        Text(
            "started ${clockText(session.startedAt)}$finished · ${session.outputs.size} outputs",
            color = Tokens.textMuted,
            fontSize = 12.sp,
        )
        ChainButton("Open step", onClick = onRun)
    }
}

@Composable
fun StepItemRow(item: ItemRef, onSelect: () -> Unit, modifier: Modifier = Modifier) {
    // index is zero-based and shown one-based, so index 0 reads Step 1. Padding comes after
    // clickable, so the padded area also responds to clicks.
    Text(
        "Step ${item.index + 1}: ${item.item}",
        color = Tokens.text,
        fontSize = 12.sp,
        modifier = modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 4.dp),
    )
}

@Composable
fun StepControls(
    isDisabled: Boolean,
    canRun: Boolean,
    onStart: () -> Unit,
    onStop: (() -> Unit)?,
    stopLabel: String,
    runningLabel: String,
    onPause: (() -> Unit)?,
    onResume: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // isDisabled swaps Start for runningLabel and disables every other button, Close included.
    // Start is also gated by canRun.
    val enabled = !isDisabled
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (isDisabled) {
            Text(runningLabel, color = Tokens.textMuted, fontSize = 12.sp)
        } else {
            ChainButton("Start", enabled = canRun, onClick = onStart)
        }
        // Each optional button appears only when its callback is non-null.
        onStop?.let { ChainButton(stopLabel, enabled, it) }
        onPause?.let { ChainButton("Pause", enabled, it) }
        onResume?.let { ChainButton("Resume", enabled, it) }
        onCancel?.let { ChainButton("Cancel", enabled, it) }
        ChainButton("Close", enabled, onClose)
    }
}
