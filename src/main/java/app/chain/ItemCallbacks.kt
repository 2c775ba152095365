/*
 * Turns a step item into a row subtitle. Slot names use the slot's label, and any other item goes
 * through the flow callbacks.
 */
package app.chain

/** Builds the text a step row shows under its title, from the flow's label, summary and details. */
class ItemCallbacks(
    private val label: (String) -> String?,
    private val summary: (String) -> String?,
    private val details: (String) -> String?,
) {
    fun launchFor(item: String, slots: Map<String, Slot>, ref: ItemRef): String? {
        if (NameValidator.isSlot(item)) return slots[item]?.label
        val name = item.removePrefix("flow::")
        // Only the first line of the details, so the row stays short.
        val head = details(name)?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
        // Null parts drop out. Label Build with head "runs gradle" gives "Build · runs gradle",
        // and all null gives null.
        return listOfNotNull(label(name), summary(name), head).joinToString(" · ").ifEmpty { null }
    }
}

typealias ChainCallbacks = ItemCallbacks
