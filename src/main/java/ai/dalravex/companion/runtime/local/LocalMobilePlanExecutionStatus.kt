/*
 * The three ways a local mobile plan run can end.
 */
package ai.dalravex.companion.runtime.local

enum class LocalMobilePlanExecutionStatus {
    Completed,
    Paused,
    Blocked,
}
