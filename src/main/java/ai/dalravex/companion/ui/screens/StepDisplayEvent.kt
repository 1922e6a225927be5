/*
 * Holds one step's label for display, with an optional detail that defaults to null.
 */
package ai.dalravex.companion.ui.screens

private data class StepDisplayEvent(
    val label: String,
    val detail: String? = null
)
