package ai.dalravex.companion.accessibility

/**
 * What one Accessibility action did. dispatched is true only when Android accepted the action; a
 * lookup alone (locateTarget) never sets it. target is the node the request resolved to, if any.
 * observedText is the field's value read back after a text was set.
 */
data class AccessibilityActionResult(
    val dispatched: Boolean,
    val message: String,
    val target: CompactUiNode? = null,
    val observedText: String? = null,
    val wroteIntoEmptyEditable: Boolean = false,
    val wroteIntoFreshEditableSurface: Boolean = false,
)
