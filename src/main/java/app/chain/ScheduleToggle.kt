package app.chain

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.Button
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.pillControl

/** Clock button for a step's schedule, wrapped in a tooltip. Tinted indigo and
 *  labelled "Edit schedule" when [hasSchedule] is set; dim and labelled
 *  "Schedule" otherwise. */
@Composable
fun ScheduleToggle(hasSchedule: Boolean, onClick: () -> Unit) {
    // One label feeds both the tooltip and the icon's contentDescription, so screen readers hear
    // the wording the tooltip shows.
    val label = if (hasSchedule) "Edit schedule" else "Schedule"
    ChromeTooltip(text = label) {
        Button(
            onClick,
            modifier = Modifier.pillControl(),
        ) {
            // Only the tint follows hasSchedule; icon and size stay fixed.
            Icon(
                ConductorIcons.Clock,
                contentDescription = label,
                size = 13.dp,
                tint = if (hasSchedule) ConductorChromeTokens.Indigo else ConductorChromeTokens.TextDim,
            )
        }
    }
}
