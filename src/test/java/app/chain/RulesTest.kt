/*
 * Unit tests for rules that need no UI: reading a step's launch settings from its text, counting
 * bullet lines, and the expanded state of the flow tree.
 */
package app.chain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun stepLaunchOfText() {
        // Null, or text without a launchApp bullet, gives EMPTY; only the clearState form counts
        // as launchable.
        assertEquals(StepLaunch.EMPTY, StepLaunch.of(null))
        assertEquals(StepLaunch.EMPTY, StepLaunch.of("appId: x\n- tapOn: \"a\""))
        val plain = StepLaunch.of("- launchApp\n- tapOn: \"a\"")
        assertEquals(StepLaunch(launches = true, clearState = false), plain)
        val clear = StepLaunch.of("- launchApp:\n    clearState: true\n")
        assertEquals(StepLaunch(launches = true, clearState = true), clear)
        assertTrue(clear.isLaunchable)
        assertFalse(plain.isLaunchable)
    }

    @Test fun bulletCount() {
        assertEquals(2, countBulletItems("- a\n  - b\n* c"))
        // Bullets may be indented and may start with - or *, but they need a space after the sign.
        assertEquals(0, countBulletItems("-a"))
    }

    @Test fun flowSelectionExpandedUntilToggled() {
        val f = FlowSelection()
        assertTrue(f.isFlowExpanded("shop") && f.isNodeExpanded("shop"))
        f.toggleFlow("shop")
        assertFalse(f.isFlowExpanded("shop"))
        assertTrue(f.isNodeExpanded("shop"))
        f.toggleFlow("shop")
        f.toggleNode("shop")
        assertTrue(f.isFlowExpanded("shop"))
        assertFalse(f.isNodeExpanded("shop"))
    }
}
