/*
 * Pairs a replay vision frame with a string id for referencing it.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoReplayPromptVisionFrame(
    val id: String,
    val frame: DemoReplayVisionFrame,
)
