/*
 * Immutable bundle of a list of text lines and the boolean flag startsAdditionalDemo.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoActionEvidencePacket(
    val lines: List<String>,
    val startsAdditionalDemo: Boolean,
)
