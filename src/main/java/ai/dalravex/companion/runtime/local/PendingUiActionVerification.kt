/*
 * Pairs a tool id with the state captured before a UI action, plus an optional UI snapshot.
 */
package ai.dalravex.companion.runtime.local

internal data class PendingUiActionVerification(
    val toolId: String,
    val beforeState: String,
    val beforeUiState: LocalUiState? = null
)
