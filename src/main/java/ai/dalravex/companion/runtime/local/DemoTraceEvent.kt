/*
 * One recorded interaction: its kind, source package and class, label, time, and the UI snapshots
 * taken around it.
 */
package ai.dalravex.companion.runtime.local

/**
 * Only id, type, packageName, className, label and eventTime are required; every other field
 * defaults to an empty string, null or an empty list.
 */
data class DemoTraceEvent(
    val id: String,
    val type: DemoTraceEventType,
    val packageName: String,
    val className: String,
    val label: String,
    val resourceId: String = "",
    val point: DemoTracePoint? = null,
    val eventTime: Long,
    val beforeUiSnapshot: String = "",
    val afterUiSnapshot: String = "",
    val afterUiSamples: List<DemoTracePageSample> = emptyList(),
)
