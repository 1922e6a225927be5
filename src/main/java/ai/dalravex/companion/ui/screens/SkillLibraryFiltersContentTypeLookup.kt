package ai.dalravex.companion.ui.screens

// Maps a lazy-list index to the content type of the item at that index.
internal class SkillLibraryFiltersContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into items, or this throws.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
