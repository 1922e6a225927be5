/*
 * Function object that ignores its argument and always returns null.
 */
package ai.dalravex.companion.ui.screens

internal object SkillShareCardNullLookup : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
