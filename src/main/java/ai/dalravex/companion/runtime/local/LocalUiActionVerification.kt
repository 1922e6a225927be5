package ai.dalravex.companion.runtime.local

/**
 * observedUiState may be null, so callers without a structured snapshot still give the textual
 * observedState.
 */
data class LocalUiActionVerification(
    val outcome: LocalPostActionUiOutcome,
    val evidence: String,
    val observedState: String,
    val observedUiState: LocalUiState? = null
)
