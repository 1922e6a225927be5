/*
 * Immutable value bundling a label, optional coordinates and time offset, a source tag, and the
 * package and class it came from.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoTraceDigestCandidate(
    val label: String,
    val x: Int?,
    val y: Int?,
    val source: String,
    val offsetMs: Long?,
    val packageName: String,
    val className: String,
)
