/*
 * Four flags, all false by default, tracking which steps of a local creation flow were seen.
 */
package ai.dalravex.companion.runtime.local

data class LocalCreationTransactionState(
    val uiWorkflowStarted: Boolean = false,
    val creationNavigationObserved: Boolean = false,
    val blankWriteObserved: Boolean = false,
    val freshCreationProvenanceObserved: Boolean = false,
)
