/*
 * Bundles an output string with a LocalUiActionTransport in one immutable value that compares
 * equal by both fields.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalUiDispatch(
    val output: String,
    val transport: LocalUiActionTransport,
)
