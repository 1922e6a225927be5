package ai.dalravex.companion.accessibility

class AccessibilityConsentHandler(
    private val recordConsent: () -> Unit,
    private val openSettings: () -> Unit,
) {
    fun handle(decision: AccessibilityDisclosureDecision) {
        // Only Agree continues, and consent is stored before the settings screen opens.
        if (decision != AccessibilityDisclosureDecision.Agree) return
        recordConsent()
        openSettings()
    }
}
