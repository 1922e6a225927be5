package ai.dalravex.companion.ui.screens

/** Maps a list position to the key of the item at that position. */
class SkillsItemKeyProvider(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
