/*
 * Categories of history entries; SkillHistoryItem defaults to Unknown.
 */
package ai.dalravex.companion.runtime

enum class SkillHistoryKind {
    Demo,
    Run,
    Feedback,
    Update,
    Unknown,
}
