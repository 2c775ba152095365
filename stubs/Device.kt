// Device stand-in: steps run on a device, which this program does not rebuild. This plain stand-in
// "runs" a step's launch text on a target by answering one output line per bullet line of the text.
package app.chain

object Device {
    /** The output of [text] on [target]; a text with no bullet line fails. */
    fun run(target: String?, text: String): String {
        val bullets = text.lines().map { it.trim() }.filter { it.startsWith("- ") }
        require(bullets.isNotEmpty()) { "nothing to run: no bullet line" }
        return bullets.joinToString("\n") { "${target ?: "device"}: ${it.removePrefix("- ")} ok" }
    }
}
