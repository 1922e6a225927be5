/*
 * Immutable title and description pair, visible only within this module and compared by value.
 */
package ai.dalravex.companion.runtime.local

internal data class FastPathSkillMetadata(
    val title: String,
    val description: String,
)
