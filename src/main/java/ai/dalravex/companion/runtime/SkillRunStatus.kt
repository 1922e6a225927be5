/*
 * Lifecycle states a skill run can be in, as a closed enum.
 */
package ai.dalravex.companion.runtime

enum class SkillRunStatus {
    Pending,
    Running,
    WaitingForConfirmation,
    Completed,
    Failed,
    Cancelled,
}
