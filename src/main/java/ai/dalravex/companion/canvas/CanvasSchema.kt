/*
 * Groups a title with an optional summary, plus field and action lists that default to empty.
 */
package ai.dalravex.companion.canvas

data class CanvasSchema(
    val title: String,
    val summary: String? = null,
    val fields: List<CanvasField> = emptyList(),
    val actions: List<CanvasAction> = emptyList(),
)
