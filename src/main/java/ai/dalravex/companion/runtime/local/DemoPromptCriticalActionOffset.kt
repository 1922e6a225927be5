/*
 * Records one action's recording ordinal, millisecond offset, type, selector key and identity.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoPromptCriticalActionOffset(
    val recordingOrdinal: Int,
    val offsetMs: Long,
    val type: String,
    val selectorKey: String,
    val identity: String,
)
