package ai.dalravex.companion.runtime.local

/**
 * A title paired with its UI snapshot text.
 */
private data class DemoPromptSnapshot(val title: String, val uiSnapshot: String)
