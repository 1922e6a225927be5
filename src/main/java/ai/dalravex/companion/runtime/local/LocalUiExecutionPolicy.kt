package ai.dalravex.companion.runtime.local

/**
 * Both flags default to false, so LocalUiExecutionPolicy() with no arguments enables neither of
 * them.
 */
data class LocalUiExecutionPolicy(
    val protectExistingEditableForCreate: Boolean = false,
    val freshCreationProvenanceObserved: Boolean = false,
)
