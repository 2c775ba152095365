/*
 * Drives the chain editor through Compose UI tests: each test builds a fresh temp workspace, shows
 * ChainApp or ChainScreen over a ChainState, clicks and types through semantics nodes, then checks
 * the state's lists, the statuses and the .chain files on disk. The private helpers scope matchers
 * to a step row by its test tag or to the scenario library. Runs finish on a background coroutine,
 * so tests wait with waitDone or waitUntil before reading results.
 */
package app.chain

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import app.chain.SlotStatus.*
import app.chain.StepSession.State.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.io.path.createTempDirectory

class AppTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Sets openChain before setContent so the first composition already shows that chain; returns
     * the state for assertions.
     */
    private fun app(open: String?, s: ChainState = ChainState(workspace())) = s.also {
        it.openChain = open
        rule.setContent { ChainApp(it) }
    }
    private fun text(t: String) = rule.onAllNodesWithText(t)[0]
    /**
     * Matches only inside the row tagged step.row.N, where N is the item's index in the chain.
     */
    private fun inRow(row: Int, m: SemanticsMatcher) = rule.onNode(m and hasAnyAncestor(hasTestTag("step.row.$row")))
    private fun desc(d: String, row: Int) = inRow(row, hasContentDescription(d))
    private fun inLib(m: SemanticsMatcher) = rule.onAllNodes(m and hasAnyAncestor(hasTestTag("scenario.library")))
    private fun ChainState.items(c: String) = findGroup(c)!!.items
    private fun ChainState.file(p: String) = File(root, p).readText()
    private fun tag(t: String) = rule.onNodeWithTag(t, useUnmergedTree = true)

    private val login = "flow::shop/login"
    private val pay = "flow::shop/checkout/pay"

    @Test fun libraryTree() {
        val s = app("buy")
        for ((group, count) in listOf("shop" to "2", "checkout" to "1", "admin" to "1"))
            inLib(hasText(group) and hasText(count)).assertCountEquals(1)
        for (flow in listOf("login", "pay", "audit")) inLib(hasText(flow)).assertCountEquals(1)
        rule.onAllNodesWithText("empty").assertCountEquals(0)
        // Adding from the library only marks the flow as picked; + Add to chain then appends every
        // picked flow and clears the picks.
        inLib(hasContentDescription("Add login")).onFirst().performClick()
        assertEquals(setOf("shop/login"), s.pickedFlows)
        text("+ Add to chain").performClick()
        assertEquals(listOf(login, pay, "\$card", login), s.items("buy"))
        assertTrue(s.pickedFlows.isEmpty())
        // A double click appends the flow at once, with no pick step; waitForIdle settles the UI
        // before the state and the file are read.
        inLib(hasText("pay")).onFirst().performMouseInput { doubleClick() }
        rule.waitForIdle()
        assertEquals(pay, s.items("buy").last())
        assertTrue(s.file("shop/buy.chain").endsWith("$login\n$pay\n"))
        // Clicking the shop header collapses it, hiding login and the nested checkout group, while
        // admin's audit stays listed.
        inLib(hasText("shop") and hasText("2")).onFirst().performClick()
        inLib(hasText("login")).assertCountEquals(0)
        inLib(hasText("checkout")).assertCountEquals(0)
        inLib(hasText("audit")).assertCountEquals(1)
    }

    @Test fun chainsListOpensChain() {
        val s = app(null)
        val y = { m: SemanticsMatcher -> rule.onAllNodes(m)[0].fetchSemanticsNode().positionInRoot.y }
        val shop = y(hasText("shop") and hasText("1"))
        val admin = rule.onAllNodes(hasText("admin") and hasText("1"))[1].fetchSemanticsNode().positionInRoot.y
        // Expected top-to-bottom order: admin, nightly, shop, buy, each chain below its group
        // header.
        assertTrue(admin < y(hasText("nightly")) && y(hasText("nightly")) < shop && shop < y(hasText("buy")))
        text("1 slots").assertExists()
        tag("chain.view").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add buy").performClick()
        tag("chain.view").assertExists()
        assertEquals("buy", s.openChain)
    }

    @Test fun chainScreenFilterAddRemove() {
        val s = app("buy")
        for (i in 0..2) tag("step.row.$i").assertExists()
        text("Filter items").performTextInput("pay")
        tag("step.row.1").assertExists()
        // Filtering hides rows without renumbering them: pay keeps the tag step.row.1.
        tag("step.row.0").assertDoesNotExist()
        tag("step.row.2").assertDoesNotExist()
        rule.onNode(hasSetTextAction() and hasText("pay")).performTextClearance()
        tag("step.row.2").assertExists()
        text("+ Add inline unit").performClick()
        assertEquals("$login\n$pay\n\$card\nunit 1\n", s.file("shop/buy.chain"))
        // The third Remove button belongs to $card at index 2, so unit 1 takes its place.
        rule.onAllNodesWithText("Remove")[2].performClick()
        assertEquals(listOf(login, pay, "unit 1"), s.items("buy"))
    }

    @Test fun outputFieldPicksRenameOrEdit() {
        val s = ChainState(workspace())
        val got = mutableListOf<String>()
        // The lambdas record which of the two callbacks the Output dialog calls; a run is
        // completed before Output is used.
        rule.setContent { ChainScreen(s, "buy", {}, {}, { got += "edit $it" }, { got += "rename $it" }, {}) }
        text("Start").performClick()
        rule.waitDone(s)
        for (name in listOf("\$card", "other")) {
            text("Output").performClick()
            tag("chain.textfield").performTextReplacement(name)
            text("OK").performClick()
        }
        // An output name equal to the existing item $card goes to rename, a new name to edit.
        assertEquals(listOf("rename \$card", "edit other"), got)
    }

    @Test fun stepRowActions() {
        val s = app("buy")
        desc("Move down", 0).performClick()
        assertEquals(listOf(pay, login, "\$card"), s.items("buy"))
        // After the move, row 1 holds login, so Delete removes it and $card shifts into row 1,
        // which Rename then turns into $pin.
        desc("Delete", 1).performClick()
        desc("Rename", 1).performClick()
        inRow(1, hasSetTextAction()).performTextReplacement("\$pin")
        text("OK").performClick()
        assertEquals("$pay\n\$pin\n", s.file("shop/buy.chain"))
        // Running from row 1 runs only that item: outputs are keyed index:item, row 0 gets no
        // status and row 1 gets Success.
        desc("Run from here", 1).performClick()
        rule.waitDone(s)
        assertEquals(mapOf("1:\$pin" to "pin"), s.activeSession!!.outputs.toMap())
        assertNull(s.statusOf("buy", 0, pay))
        assertEquals(Success, s.statusOf("buy", 1, "\$pin"))
    }

    @Test fun scenarioPanelFromChainStep() {
        val s = app("nightly")
        desc("Edit", 0).performClick()
        tag("scenario.view").assertExists()
        val row = rule.onNode(hasText(pay) and hasClickAction() and !hasSetTextAction())
        // After two clicks on the row exactly one editable field is asserted; a third click comes
        // before editing the field that holds pay.
        row.performClick()
        row.performClick()
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(1)
        row.performClick()
        rule.onNode(hasSetTextAction() and hasText(pay)).performTextReplacement("paid")
        text("OK").performClick()
        assertEquals("paid", s.items("buy")[1])
        // Clicking a library flow while the scenario view is open appends it to buy, the chain
        // behind nightly's row 0.
        rule.onNode(hasText("audit") and hasClickAction()).performClick()
        assertEquals(listOf(login, "paid", "\$card", "flow::admin/audit"), s.items("buy"))
        rule.onAllNodesWithText("Rename")[1].performClick()
        tag("chain.textfield").performTextReplacement("paid2")
        text("OK").performClick()
        assertEquals("paid2", s.items("buy")[1])
        rule.onAllNodesWithText("Rename")[0].performClick()
        // A blank name is refused: log becomes non-null and the items stay as they were.
        tag("chain.textfield").performTextReplacement(" ")
        text("OK").performClick()
        assertNotNull(s.log)
        assertEquals(listOf(login, "paid2", "\$card", "flow::admin/audit"), s.items("buy"))
    }

    /**
     * nightly runs chain::buy and then admin/audit, whose yaml has no bullet line; the test
     * expects buy to succeed and audit to fail, with Failed reaching the flow and nightly itself.
     */
    @Test fun runControls() {
        val s = app("nightly")
        val buy = "chain::buy"
        val audit = "flow::admin/audit"
        text("Start").performClick()
        rule.waitDone(s)
        var run = s.activeSession!!
        assertEquals(Success, s.statusOf("nightly", 0, buy))
        assertTrue(run.outputs["0:$buy"]!!.contains("launchApp ok"))
        assertTrue(run.endTimes["0:$buy"]!! >= run.startTimes["0:$buy"]!!)
        assertEquals(Failed, s.statusOf("nightly", 1, audit))
        assertEquals(Failed, s.statusOf("admin/audit"))
        assertEquals(Failed, s.statusOf("nightly"))
        rule.onNodeWithText("Failed").assertExists()
        text("Retry").performClick()
        // Comparing by identity against the old session is needed because that one is DONE too.
        rule.waitUntil(20_000) { s.activeSession !== run && s.activeSession?.state == DONE }
        run = s.activeSession!!
        // Retry starts a new session over the failed item only, and buy's earlier status is
        // cleared.
        assertEquals(setOf("1:$audit"), run.outputs.keys)
        assertNull(s.statusOf("nightly", 0, buy))
        // Each pass pauses, starts and waits for a new PAUSED session with row 0 Loading, then
        // ends it with Resume or Cancel.
        for (end in listOf("Resume", "Cancel")) {
            text("Pause").performClick()
            text("Start").performClick()
            rule.waitUntil(20_000) { s.activeSession !== run && s.activeSession?.state == PAUSED }
            run = s.activeSession!!
            assertEquals(Loading, s.statusOf("nightly", 0, buy))
            text(end).performClick()
            rule.waitDone(s)
        }
        assertTrue(run.outputs.isEmpty())
        assertNull(s.statusOf("nightly", 0, buy))
    }

    /** Reset clears the chain's results and keeps the flows' own, even for a chain named like a group. */
    @Test fun resetClearsTheChainOnly() {
        // A chain file named shop under admin shares its name with the shop group, the case this
        // test guards.
        val s = ChainState(workspace("admin/shop.chain" to "flow::shop/login\n"))
        s.actions.runStep("shop", null)
        rule.waitDone(s)
        s.actions.resetStep("shop")
        rule.waitUntil(20_000) { s.activeSession == null }
        assertEquals(Idle, s.statusOf("shop"))
        assertNull(s.statusOf("shop", 0, login))
        assertEquals(Success, s.statusOf("shop/login"))
    }

    @Test fun scheduleToggle() {
        val s = app("buy")
        // Schedule adds an ItemRef of chain, index and item; pressing Edit schedule on the same
        // row removes it again.
        desc("Schedule", 0).performClick()
        assertEquals(listOf(ItemRef("buy", 0, login)), s.schedules.toList())
        desc("Edit schedule", 0).performClick()
        assertTrue(s.schedules.isEmpty())
        desc("Schedule", 0).assertExists()
    }

    @Test fun loadAndWriteBack() {
        val s = ChainState(workspace())
        // Top-level folders become groups; subfolders, including empty whose only content is a
        // folder, become child nodes.
        assertEquals(listOf("admin", "shop"), s.groups.map { it.id })
        assertEquals(listOf("shop/checkout", "shop/empty"), s.childNodes("shop").map { it.id })
        assertEquals(
            listOf("admin/audit audit admin admin", "shop/checkout/pay pay shop shop/checkout", "shop/login login shop shop"),
            s.flows.map { "${it.id} ${it.name} ${it.groupId} ${it.nodeId}" },
        )
        assertEquals(listOf("nightly admin", "buy shop"), s.chains.map { "${it.name} ${it.groupKey}" })
        assertEquals(listOf(login, pay, "\$card"), s.items("buy"))
        assertEquals(listOf("pixel-8", "emulator"), s.targets)
        // Renaming a chain moves its file and rewrites chain::buy inside nightly.
        s.actions.renameStep("buy", "purchase")
        assertFalse(File(s.root, "shop/buy.chain").exists())
        assertEquals("$login\n$pay\n\$card\n", s.file("shop/purchase.chain"))
        assertEquals("chain::purchase\nflow::admin/audit\n", s.file("admin/nightly.chain"))
    }

    @Test fun emptyWorkspace() {
        rule.setContent { ChainApp(ChainState(createTempDirectory().toFile())) }
        for (t in listOf("No chains available", "No flows yet", "Open a chain from the list")) rule.onNodeWithText(t).assertExists()
    }

    @Test fun repeatedItemsGetDistinctKeys() {
        val s = ChainState(workspace("shop/rep.chain" to "a\nb\na\n"))
        rule.setContent { ChainScreen(s, "rep", {}, {}, {}, {}, {}) }
        // The two a lines still give separate rows, and no fourth row appears.
        for (i in 0..2) tag("step.row.$i").assertExists()
        tag("step.row.3").assertDoesNotExist()
    }
}
