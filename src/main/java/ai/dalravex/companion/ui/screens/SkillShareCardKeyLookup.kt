package ai.dalravex.companion.ui.screens

// Maps a lazy-list index to the key of the item at that index.
internal class SkillShareCardKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items, or this throws.
   */
  override fun invoke(p1: Int): Any = key(items[p1])
}
