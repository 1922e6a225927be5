/*
 * Holds counts of ready, setup-needing and sensitive capabilities for a summary.
 */
package ai.dalravex.companion.ui.screens

internal data class CapabilitySummaryCounts(
    val ready: Int,
    val setup: Int,
    val sensitive: Int,
)
