/*
 * Groups a text trace event with an optional focus event under a key.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoTextInputCluster(
    val key: String,
    val textEvent: DemoTraceEvent,
    val focusEvent: DemoTraceEvent?,
)
