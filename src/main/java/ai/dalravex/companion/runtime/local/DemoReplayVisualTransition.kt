/*
 * Pairs a before frame with an after frame, keeping their ids, indices, gap, optional touch offset
 * and any intermediate frames, which default to empty.
 */
package ai.dalravex.companion.runtime.local

data class DemoReplayVisualTransition(
    val id: String,
    val beforeFrameId: String,
    val afterFrameId: String,
    internal val beforeIndex: Int,
    internal val afterIndex: Int,
    val before: DemoReplayVisionFrame,
    val after: DemoReplayVisionFrame,
    val touchOffsetMs: Long?,
    val gapMs: Long,
    val intermediateFrameIds: List<String> = emptyList(),
    internal val intermediateFrames: List<DemoReplayVisionFrame> = emptyList(),
)
