package app.chain

/**
 * Pre-derived launchability for a step's text.
 *
 * [launches] is `false` when the text is not a valid launch text.
 * [clearState] tells whether the launch clears state.
 */
data class StepLaunch(
    val launches: Boolean,
    val clearState: Boolean,
    /** True when the step is locked. */
    val locked: Boolean = false,
) {
    /** True when the step both launches and clears state. */
    val isLaunchable: Boolean get() = launches && clearState

    companion object {
        /**
         * Shared result for null or invalid text; as a data class, any unlocked launch with both
         * flags false equals it.
         */
        val EMPTY = StepLaunch(launches = false, clearState = false)

        /** Derive a launch descriptor from raw chain-step text; null or invalid text yields [EMPTY]. */
        fun of(text: String?): StepLaunch =
            if (text != null && LaunchTextParser.isValid(text)) {
                // locked keeps its default false here.
                StepLaunch(
                    launches = true,
                    clearState = LaunchTextParser.clearsState(text),
                )
            } else {
                EMPTY
            }
    }
}
