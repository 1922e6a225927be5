package ai.dalravex.companion.runtime.local

/**
 * Screen point of a recorded touch, in device pixels.
 */
data class DemoTracePoint(
    val x: Int,
    val y: Int,
)
