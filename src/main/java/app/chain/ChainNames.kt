/*
 * Small pure helpers that recognise item kinds, check names, key step results, read launch lines
 * from flow text, pick a colour per key and map a status to a tone.
 */
package app.chain

import androidx.compose.ui.graphics.Color
import ge.devtool.app.ui.chrome.StatusTone

object NameValidator {
    fun isSlot(item: String) = item.startsWith("$")
    fun isChain(item: String) = item.startsWith("chain::")
}

/** Not blank and on one line. */
fun isValid(name: String) = name.isNotBlank() && name.none { it == '\n' || it == '\r' }

object StepKeys {
    /**
     * The index comes first, so the same item at two positions keeps separate results, for example
     * 0:flow::a and 2:flow::a.
     */
    fun keyFor(index: Int, item: String) = "$index:$item"
}

object LaunchTextParser {
    /**
     * Allows spaces around the line and any text after "launchApp:", but not a longer word such as
     * launchAppX.
     */
    private val launch = Regex("""^\s*- launchApp(:.*)?\s*$""")
    private val clear = Regex("""^\s*clearState:\s*true\s*$""")

    /** Has a bullet line `- launchApp`, alone or with `:`. */
    fun isValid(text: String) = text.lines().any(launch::matches)
    /**
     * Matches only a line whose whole content, apart from spaces, is "clearState: true".
     */
    fun clearsState(text: String) = text.lines().any(clear::matches)
}

/** A stable colour for a key. */
object ColorUtil {
    /**
     * mod gives 0..359 even for a negative hash code, so the hue is always in range.
     */
    fun fromKey(key: String) = Color.hsv((key.hashCode().mod(360)).toFloat(), 0.55f, 0.85f)
}

/**
 * Looks up the tone by the status's name. valueOf throws unless StatusTone has an entry for each
 * of Idle, Loading, Active, Success and Failed.
 */
fun toneFor(status: SlotStatus) = StatusTone.valueOf(status.name)
