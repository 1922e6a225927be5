package ai.dalravex.companion.runtime.local

/**
 * Transition fields without ids or intermediate frames; visible only within this file.
 */
private data class DemoReplayVisualTransitionCandidate(
    val beforeIndex: Int,
    val afterIndex: Int,
    val before: DemoReplayVisionFrame,
    val after: DemoReplayVisionFrame,
    val touchOffsetMs: Long?,
    val gapMs: Long,
)
