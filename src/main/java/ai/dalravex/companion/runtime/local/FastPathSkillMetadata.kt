package ai.dalravex.companion.runtime.local

/**
 * File-private type; two instances are equal when title and description match.
 */
private data class FastPathSkillMetadata(
    val title: String,
    val description: String,
)
