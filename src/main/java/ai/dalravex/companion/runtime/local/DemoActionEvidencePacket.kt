package ai.dalravex.companion.runtime.local

private data class DemoActionEvidencePacket(
    val lines: List<String>,
    val startsAdditionalDemo: Boolean,
)
