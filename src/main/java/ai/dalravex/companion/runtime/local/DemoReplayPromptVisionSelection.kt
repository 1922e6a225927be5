/*
 * Bundles selected prompt frames with critical frame ids and action boundary indices.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoReplayPromptVisionSelection(
    val frames: List<DemoReplayPromptVisionFrame>,
    val criticalFrameIds: Set<String>,
    val actionBoundaryIndices: Set<Int>,
)
