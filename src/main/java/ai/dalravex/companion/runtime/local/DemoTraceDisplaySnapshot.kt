/*
 * Immutable pair of a title and a UI snapshot string, compared by value.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoTraceDisplaySnapshot(
    val title: String,
    val uiSnapshot: String,
)
