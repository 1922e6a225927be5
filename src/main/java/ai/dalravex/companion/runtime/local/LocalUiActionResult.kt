/*
 * Describes how one local UI action was dispatched and derives from its verification policy which
 * follow-up checks it still needs. stateMayHaveChanged follows dispatchSucceeded unless it is
 * passed explicitly.
 */
package ai.dalravex.companion.runtime.local

data class LocalUiActionResult(
    val dispatchSucceeded: Boolean,
    val stateMayHaveChanged: Boolean = dispatchSucceeded,
    val transport: LocalUiActionTransport,
    val confidence: LocalUiActionConfidence,
    val verificationPolicy: LocalUiVerificationPolicy,
    val beforeState: LocalUiState? = null,
    val observedPostcondition: String? = null,
    val wroteIntoEmptyEditable: Boolean = false,
    val wroteIntoFreshEditableSurface: Boolean = false,
    val wroteIntoEmptyEditableAfterNavigation: Boolean = false
) {
    val requiresGoalReview: Boolean
        get() = stateMayHaveChanged && verificationPolicy != LocalUiVerificationPolicy.None

    /**
     * A captured beforeState is also required, so without one this stays false even under
     * EffectAtCompletion.
     */
    val requiresEffectCheckAtCompletion: Boolean
        get() = stateMayHaveChanged &&
            verificationPolicy == LocalUiVerificationPolicy.EffectAtCompletion &&
            beforeState != null

    /**
     * A blank or null observedPostcondition counts as none, so this is true only for a successful
     * dispatch with no verification policy and real postcondition text.
     */
    val providesDedicatedPostcondition: Boolean
        get() = dispatchSucceeded &&
            verificationPolicy == LocalUiVerificationPolicy.None &&
            !observedPostcondition.isNullOrBlank()
}
