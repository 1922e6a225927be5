/*
 * Immutable pair of a package name and an observedAt Long, compared by value.
 */
package ai.dalravex.companion.runtime.local

data class DemoWorkflowStage(
    val packageName: String,
    val observedAt: Long,
)
