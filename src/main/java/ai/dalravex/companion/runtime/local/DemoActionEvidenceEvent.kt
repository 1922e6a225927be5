/*
 * Immutable record of one event: a millisecond offset plus type, selector key and identity
 * strings.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoActionEvidenceEvent(
    val offsetMs: Long,
    val type: String,
    val selectorKey: String,
    val identity: String,
)
