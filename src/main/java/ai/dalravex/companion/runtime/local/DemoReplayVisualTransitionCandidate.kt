package ai.dalravex.companion.runtime.local

/**
 * Transition fields without ids or intermediate frames.
 */
internal data class DemoReplayVisualTransitionCandidate(
    val beforeIndex: Int,
    val afterIndex: Int,
    val before: DemoReplayVisionFrame,
    val after: DemoReplayVisionFrame,
    val touchOffsetMs: Long?,
    val gapMs: Long,
)
