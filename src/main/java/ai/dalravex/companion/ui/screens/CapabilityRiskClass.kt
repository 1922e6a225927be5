package ai.dalravex.companion.ui.screens

/**
 * label holds the display text for each risk class.
 */
private enum class CapabilityRiskClass(val label: String) {
    Local("Local"),
    Sensitive("Sensitive"),
    Control("Control"),
}
