/*
 * Result of a mobile plan run: its status, how many of the total steps ran, optional failure
 * details, screen state and UI action results.
 */
package ai.dalravex.companion.runtime.local

data class LocalMobilePlanExecution(
    val status: LocalMobilePlanExecutionStatus,
    val executedStepCount: Int,
    val totalStepCount: Int,
    val failedStepIndex: Int? = null,
    val failedAction: String? = null,
    val failedTarget: String? = null,
    val failureReason: String? = null,
    val currentScreenState: String? = null,
    val uiActions: List<LocalUiActionResult> = emptyList(),
)
