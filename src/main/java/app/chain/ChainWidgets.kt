/*
 * Reusable chain UI pieces built on the app's chrome kit: buttons and pills, an inline name field,
 * side panels, headers, tab rows, the items body, a step picker, and a popup text field with
 * suggestions. They hold only transient UI state such as open flags and rename drafts, and they
 * report changes through callbacks. ChainBody and StepPickerPanel read ChainState directly, to
 * label flow items and to list flows and chains. Items travel in their stored forms, flow::id and
 * chain::name.
 */
package app.chain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.*
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens as Tokens
import ge.devtool.app.ui.chrome.*

object ChainStrings {
    // Returns a lambda instead of drawing, so callers can pass it as column content.
    fun missing(): @Composable ColumnScope.() -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Chain not found", color = Tokens.textMuted, fontSize = 13.sp)
        }
    }

    fun empty(): @Composable LazyItemScope.() -> Unit = {
        EmptyStateView.show("No inline units yet")
    }
}

object FlowComposables {
    private fun icon(bitmap: ImageBitmap): @Composable () -> Unit = {
        Icon(bitmap, size = 12.dp, tint = Tokens.textMuted)
    }

    /**
     * All three headers share the folder icon; slotContent uses the chevron.
     */
    fun flowHeader() = icon(ConductorIcons.folder)
    fun nodeHeader() = icon(ConductorIcons.folder)
    fun chainHeader() = icon(ConductorIcons.folder)
    fun slotContent() = icon(ConductorIcons.chevron)
}

object EmptyStateView {
    @Composable
    fun show(text: String) {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            Text(text, color = Tokens.textMuted, fontSize = 13.sp)
        }
    }
}

/** A kit button; when not [enabled] it is dimmed, marked disabled and inert. */
@Composable
internal fun ChainButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = if (enabled) onClick else ({}),
        modifier = if (enabled) Modifier else Modifier.alpha(0.4f).semantics { disabled() },
    ) {
        Text(label, color = Tokens.text, fontSize = 12.sp)
    }
}

/** A rounded label; lit ones are indigo. Clickable when [onClick] is set. */
@Composable
internal fun ChainPill(label: String, lit: Boolean, onClick: (() -> Unit)? = null) {
    val base = Modifier.clip(RoundedCornerShape(10.dp))
        .background(if (lit) Tokens.Indigo else Tokens.bg2)
    // clickable comes before the padding, so the whole padded pill takes clicks.
    Text(
        label,
        color = if (lit) Tokens.PillBg.indigoFg else Tokens.textMuted,
        fontSize = 12.sp,
        modifier = (if (onClick != null) base.clickable(onClick = onClick) else base)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A one-line field with an "OK" button; Enter also confirms. */
@Composable
internal fun InlineField(
    value: String,
    onValueChange: (String) -> Unit,
    onOk: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ConductorTextField(
            value,
            onValueChange,
            "Name",
            modifier.width(220.dp).onPreviewKeyEvent {
                // Every Enter event, down or up, is consumed, so the field never types a newline.
                // onOk fires once, on key down.
                val enter = it.key == Key.Enter
                if (enter && it.type == KeyEventType.KeyDown) onOk()
                enter
            },
        )
        ConductorButton("OK", onOk)
    }
}

@Composable
private fun PanelTitle(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Tokens.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        IconButton(onClose, "Close") { Text("×", color = Tokens.textMuted) }
    }
}

@Composable
fun CardContainer(modifier: Modifier = Modifier, content: @Composable RowScope.(width: Dp) -> Unit) {
    // Every card gets the same fixed width of 280 dp.
    Row(modifier) { content(280.dp) }
}

@Composable
fun SidePanel(width: Dp, content: @Composable (onClose: () -> Unit) -> Unit) {
    // The panel starts open. Closing it shrinks it to a 32 dp strip with a button that reopens it.
    var open by remember { mutableStateOf(true) }
    if (open) {
        Column(Modifier.width(width).fillMaxHeight()) { content { open = false } }
    } else {
        Column(Modifier.width(32.dp).fillMaxHeight().padding(top = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton({ open = true }, "Show panel") {
                Icon(ConductorIcons.chevron, size = 12.dp, tint = Tokens.textMuted)
            }
        }
    }
}

@Composable
fun CardHeader(title: String, meta: String, action: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = Tokens.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        Text(
            meta,
            color = Tokens.textMuted,
            fontFamily = AppFonts.mono,
            fontSize = 11.sp,
            modifier = Modifier.weight(1f),
        )
        if (action != null) AddChip("Add to chain", action)
    }
}

data class HeaderModel(val color: Color, val title: String, val isGlobal: Boolean)

@Composable
fun HeaderBar(
    model: HeaderModel,
    content: @Composable () -> Unit,
    tabs: @Composable () -> Unit,
    onTitleChange: (String) -> Unit,
) {
    // Non-null while the title is being edited.
    var draft by remember(model.title) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).background(model.color, CircleShape))
            // The state is copied to a local, so the null check smart-casts.
            val text = draft
            if (text == null) {
                Text(
                    model.title,
                    color = Tokens.text,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { draft = model.title },
                )
            } else {
                // OK reports the draft and returns to the plain title. The draft also resets
                // whenever model.title changes.
                InlineField(text, { draft = it }, { onTitleChange(text); draft = null })
            }
            if (model.isGlobal) ChainPill("global", lit = true)
            Box(Modifier.weight(1f))
            content()
        }
        tabs()
    }
}

@Composable
fun TabBar(item: TabItem) {
    Row(Modifier.uiId("tabs.${item.key}").padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A click reports the tab even when it is already active.
        for (tab in item.tabs) ChainPill(tab, tab == item.activeTab) { item.onTabChange(tab) }
    }
}

@Composable
fun TabRow(tabs: List<String>, allTabs: List<String>, openTabs: List<String>, onTabsChange: (List<String>) -> Unit) {
    Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (tab in allTabs) {
            val lit = tab in tabs
            // A dot marks tabs listed in openTabs.
            ChainPill(if (tab in openTabs) "● $tab" else tab, lit) {
                // Rebuilds the selection in allTabs order with the clicked tab flipped. For
                // example, allTabs [a, b, c] with tabs [c] and a click on a gives [a, c]. Tabs not
                // in allTabs drop out.
                onTabsChange(allTabs.filter { if (it == tab) !lit else it in tabs })
            }
        }
    }
}

@Composable
fun ChainBody(
    state: ChainState,
    chainName: String,
    items: Set<String>,
    onEdit: (String) -> Unit,
    onRename: (String) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier,
    onClose: () -> Unit,
) {
    // The item being renamed and its new text.
    var renaming by remember(chainName) { mutableStateOf<Pair<String, String>?>(null) }
    Column(
        modifier.uiId("chain.body.$chainName").padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PanelTitle("Items", onClose)
        for (item in items) {
            // flow:: items show the flow's name when the flow exists and the raw item otherwise;
            // other items show as stored.
            val label = if (item.startsWith("flow::")) state.findEntry(item.removePrefix("flow::"))?.name ?: item else item
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(Modifier.weight(1f)) { ChainPill(label, lit = false) }
                ChainButton("Edit") { onEdit(item) }
                // Only one item is renamed at a time. The pair holds that item and its draft text,
                // which starts as the item itself.
                ChainButton("Rename") { renaming = item to item }
                ChainButton("Remove") { onRemove(item) }
            }
            // OK calls onEdit for the item before onRename with the text. A caller whose rename
            // acts on the current selection, like ChainActions, therefore renames this item.
            renaming?.takeIf { it.first == item }?.let { (_, text) ->
                InlineField(text, { renaming = item to it }, { onEdit(item); onRename(text); renaming = null })
            }
        }
    }
}

@Composable
fun StepPickerPanel(
    state: ChainState,
    selected: Set<String>,
    onPick: (String) -> Unit,
    modifier: Modifier,
    onClose: () -> Unit,
) {
    Column(
        modifier.padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        PanelTitle("Add step", onClose)
        // Flows come first, then chains, each in the item form it adds. Every chain is listed,
        // including the one being edited.
        val picks = state.flows.map { "flow::${it.id}" to it.name } + state.chains.map { "chain::${it.name}" to it.name }
        for ((pick, label) in picks) {
            Row(
                Modifier.fillMaxWidth().clickable { onPick(pick) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(label, color = Tokens.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // A check marks picks already in selected.
                if (pick in selected) {
                    Icon(ConductorIcons.check, contentDescription = "In chain", size = 12.dp, tint = Tokens.Indigo)
                }
            }
        }
    }
}

class ChainSuggestions(val onPick: (String) -> Unit, val isKnown: (String) -> Boolean)

/**
 * A pick calls onSelect before onRename with the picked text. isKnown is true only for text that
 * is one of names.
 */
fun filterFor(state: ChainState, names: List<String>, onSelect: () -> Unit, onRename: (String) -> Unit): ChainSuggestions =
    ChainSuggestions(onPick = { onSelect(); onRename(it) }, isKnown = { it in names })

/** The chain's own items, every flow and every other chain, as chain items. */
fun suggestions(state: ChainState, chain: String): List<String> =
    (state.findGroup(chain)?.items.orEmpty() + state.flows.map { "flow::${it.id}" } +
        state.chains.filter { it.name != chain }.map { "chain::${it.name}" }).distinct()

@Composable
fun ChainTextField(initialValue: String, onClose: () -> Unit, overlay: ChainSuggestions) {
    // The text resets only when initialValue changes.
    var text by remember(initialValue) { mutableStateOf(initialValue) }
    Popup(
        alignment = Alignment.TopCenter,
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.padding(top = 80.dp).background(Tokens.bg2, RoundedCornerShape(8.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // OK reports the text through onPick and then closes. A dismissal or Cancel closes
            // without picking.
            InlineField(text, { text = it }, { overlay.onPick(text); onClose() }, Modifier.uiId("chain.textfield"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Re-evaluated on every keystroke, labelling the text known or new.
                Text(
                    if (overlay.isKnown(text)) "known" else "new",
                    color = Tokens.textMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                ChainButton("Cancel", onClick = onClose)
            }
        }
    }
}
