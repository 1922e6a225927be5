/*
 * Records one executed mobile plan step: what ran, whether it succeeded, and the UI state around
 * it.
 */
package ai.dalravex.companion.runtime.local

/**
 * Trailing fields default to null or false, so callers may omit them.
 */
internal data class MobilePlanStepResult(
    val index: Int,
    val action: String,
    val target: String?,
    val ok: Boolean,
    val detail: String,
    val postActionUiOutcome: LocalPostActionUiOutcome?,
    val uiActionBeforeState: String?,
    val summaryLine: String,
    val beforeUiState: LocalUiState? = null,
    val stateMayHaveChanged: Boolean = false,
    val wroteIntoEmptyEditable: Boolean = false,
    val wroteIntoFreshEditableSurface: Boolean = false,
    val uiAction: LocalUiActionResult? = null,
)
