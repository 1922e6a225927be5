/*
 * Pairs a visible label's text with a normalized form of it.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoVisibleEvidenceLabel(
    val text: String,
    val normalized: String,
)
