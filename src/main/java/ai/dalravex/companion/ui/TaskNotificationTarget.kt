/*
 * Holds a run id plus a backend key that defaults to blank.
 */
package ai.dalravex.companion.ui

data class TaskNotificationTarget(
    val runId: String,
    val backendKey: String = "",
)
