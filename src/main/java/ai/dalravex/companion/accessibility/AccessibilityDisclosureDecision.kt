package ai.dalravex.companion.accessibility

/**
 * Outcome of the disclosure prompt; only Agree leads to recorded consent.
 */
enum class AccessibilityDisclosureDecision {
    Agree,
    Decline,
    Dismiss,
}
