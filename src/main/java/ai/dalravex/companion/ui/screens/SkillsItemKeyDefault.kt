/*
 * A singleton key function that returns null for any item given.
 */
package ai.dalravex.companion.ui.screens

object SkillsItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
