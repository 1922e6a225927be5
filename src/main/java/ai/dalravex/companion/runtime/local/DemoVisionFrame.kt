/*
 * Immutable record of eight values in which only offsetMs may be null; as a data class it compares
 * by value.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoVisionFrame(
    val offsetMs: Long?,
    val packageName: String,
    val className: String,
    val method: String,
    val fingerprint: String,
    val path: String,
    val stageEligible: Boolean,
    val postActionEventId: String,
)
