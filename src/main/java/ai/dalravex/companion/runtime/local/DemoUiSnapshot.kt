/*
 * One captured screen state of a demo; a false stageEligible keeps it out of workflowStages.
 */
package ai.dalravex.companion.runtime.local

data class DemoUiSnapshot(
    val packageName: String,
    val className: String,
    val eventTime: Long,
    val uiSnapshot: String,
    val stageEligible: Boolean = true,
    val postActionEventId: String? = null,
)
