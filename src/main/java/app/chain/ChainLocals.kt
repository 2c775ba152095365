/*
 * Composition locals through which a host injects the detail-panel body, the tab bar, an extension
 * renderer and the library's flow-selection handler. Each default draws nothing or ignores its
 * input, so chain screens still compose when no provider is set.
 */
package app.chain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** What [PagePanel] places in the detail body; nothing by default. */
val LocalPanelSlot: ProvidableCompositionLocal<@Composable () -> Unit> = staticCompositionLocalOf { {} }

/**
 * Everything a tab bar needs: the tab names, the active tab (null for none), and the callback for
 * a click.
 */
class TabItem(val key: String, val tabs: List<String>, val activeTab: String?, val onTabChange: (String) -> Unit)

class Tabs(val tabBar: @Composable (TabItem) -> Unit)

val LocalTabs: ProvidableCompositionLocal<Tabs> = staticCompositionLocalOf { Tabs {} }

interface ExtensionRenderer {
    @Composable
    fun render(extension: String)

    /**
     * Default renderer that draws nothing for any extension text.
     */
    object None : ExtensionRenderer {
        @Composable
        override fun render(extension: String) = Unit
    }
}

val LocalExtensionRenderer: ProvidableCompositionLocal<ExtensionRenderer> = staticCompositionLocalOf { ExtensionRenderer.None }

/** Hands a flow id to the library's handler (a double-click in the library). */
val LocalSelectFlow: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }
