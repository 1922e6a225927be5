/*
 * Pairs an x ratio with a y ratio, both as floats.
 */
package ai.dalravex.companion.runtime.local

data class VisualTargetAnchor(
    val xRatio: Float,
    val yRatio: Float,
)
