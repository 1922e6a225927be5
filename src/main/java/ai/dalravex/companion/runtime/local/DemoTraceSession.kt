package ai.dalravex.companion.runtime.local

/**
 * Visible only in this file; events and snapshots default to empty lists.
 */
private data class DemoTraceSession(
    val id: String,
    val goal: String,
    val startedAt: Long,
    val events: List<DemoTraceEvent> = emptyList(),
    val uiSnapshots: List<DemoUiSnapshot> = emptyList(),
)
