/*
 * Immutable skill history entry; kind and status default to Unknown and timestamp to null.
 */
package ai.dalravex.companion.runtime

data class SkillHistoryItem(
    val id: String,
    val title: String,
    val kind: SkillHistoryKind = SkillHistoryKind.Unknown,
    val status: SkillHistoryStatus = SkillHistoryStatus.Unknown,
    val timestamp: Long? = null,
    val summary: String = "",
)
