/*
 * Builds the fixture tree the UI tests read: a targets list, three flows, two chains and an empty
 * folder, with any extra files written under the same root.
 */
package app.chain

import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import kotlin.io.path.createTempDirectory

/** A small workspace in a temp dir, plus [extra] files (path to text). */
fun workspace(vararg extra: Pair<String, String>): File {
    val root = createTempDirectory("ws").toFile()
    // Map plus lets an extra file with the same path replace the default text.
    val files = mapOf(
        "targets" to "pixel-8\nemulator\n",
        "shop/login.yaml" to "- launchApp\n- tapOn: \"Sign in\"\n",
        "shop/checkout/pay.yaml" to "- launchApp:\n    clearState: true\n- tapOn: \"Pay\"\n",
        "shop/buy.chain" to "flow::shop/login\nflow::shop/checkout/pay\n\$card\n",
        "admin/audit.yaml" to "appId: admin\n",
        "admin/nightly.chain" to "chain::buy\nflow::admin/audit\n",
    ) + extra
    for ((path, text) in files) File(root, path).apply { parentFile.mkdirs() }.writeText(text)
    // Leaves shop/empty with no files, only a subfolder.
    File(root, "shop/empty/deeper").mkdirs()
    return root
}

/** Runs happen on a background coroutine: wait until the active one is done. */
fun ComposeTestRule.waitDone(s: ChainState) = waitUntil(20_000) { s.activeSession?.state == StepSession.State.DONE }
