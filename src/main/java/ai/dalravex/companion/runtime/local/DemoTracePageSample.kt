/*
 * A UI snapshot string tagged with its offset in milliseconds; DemoTraceEvent.afterUiSamples holds
 * lists of these.
 */
package ai.dalravex.companion.runtime.local

data class DemoTracePageSample(
    val offsetMs: Long,
    val uiSnapshot: String,
)
