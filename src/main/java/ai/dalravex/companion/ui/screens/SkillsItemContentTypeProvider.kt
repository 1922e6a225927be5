package ai.dalravex.companion.ui.screens

/** Maps a list position to the content type of the item at that position. */
class SkillsItemContentTypeProvider(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
