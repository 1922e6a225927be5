package ai.dalravex.companion.runtime.local

/**
 * The recording DemoTraceRecorder holds; events and snapshots default to empty lists.
 */
internal data class DemoTraceSession(
    val id: String,
    val goal: String,
    val startedAt: Long,
    val events: List<DemoTraceEvent> = emptyList(),
    val uiSnapshots: List<DemoUiSnapshot> = emptyList(),
)
