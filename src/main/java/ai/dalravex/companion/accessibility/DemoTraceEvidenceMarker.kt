package ai.dalravex.companion.accessibility

internal data class DemoTraceEvidenceMarker(
    val eventId: String,
    val eventTime: Long,
    val eventType: Int,
)
