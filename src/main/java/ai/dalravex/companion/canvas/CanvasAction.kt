package ai.dalravex.companion.canvas

/**
 * A button that a canvas offers; id is what the runtime gets back, label is what the user sees.
 */
data class CanvasAction(
    val id: String,
    val label: String,
)
