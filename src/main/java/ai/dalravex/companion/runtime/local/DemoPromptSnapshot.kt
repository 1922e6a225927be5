/*
 * Pairs a title with a UI snapshot, both held as plain strings.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoPromptSnapshot(val title: String, val uiSnapshot: String)
