package ai.dalravex.companion.runtime.local

internal data class RecordedTouchPoint(
    val x: Int,
    val y: Int,
    val offsetMs: Long?
) {
    // True when (otherX, otherY) lies within a radius of 120 of this point.
    fun matches(otherX: Int, otherY: Int): Boolean {
        // Long math keeps the squares from overflowing Int; dx 3, dy 4 gives 25, a match.
        val dx = x.toLong() - otherX
        val dy = y.toLong() - otherY
        return (dx * dx) + (dy * dy) <= 120L * 120L
    }
}
