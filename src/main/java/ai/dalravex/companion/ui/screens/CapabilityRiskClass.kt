/*
 * Lists three capability risk classes, each carrying its display label.
 */
package ai.dalravex.companion.ui.screens

internal enum class CapabilityRiskClass(val label: String) {
    Local("Local"),
    Sensitive("Sensitive"),
    Control("Control"),
}
