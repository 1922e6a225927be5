package ai.dalravex.companion.runtime.local

private data class DemoActionEvidenceEvent(
    val offsetMs: Long,
    val type: String,
    val selectorKey: String,
    val identity: String,
)
