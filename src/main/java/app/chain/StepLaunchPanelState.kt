package app.chain

/**
 * State bundle used to render step-launch controls. [session] is rendered
 * with [onRun] and [onReset]; [item] is shown as a pickable row that reports
 * through [onSelect].
 */
class StepLaunchPanelState(
    val onStart: () -> Unit,
    val onStop: (() -> Unit)? = null,
    val onPause: (() -> Unit)? = null,
    val onResume: (() -> Unit)? = null,
    val session: StepSession? = null,
    val onRun: () -> Unit = {},
    val onReset: () -> Unit = {},
    val onCancel: (() -> Unit)? = null,
    val item: ItemRef? = null,
    val onSelect: (ItemRef) -> Unit = {},
)
