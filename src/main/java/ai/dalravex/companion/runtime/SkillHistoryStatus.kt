/*
 * Outcomes a history entry can record; SkillHistoryItem defaults to Unknown.
 */
package ai.dalravex.companion.runtime

enum class SkillHistoryStatus {
    Success,
    Failed,
    Partial,
    Unknown,
}
