/*
 * Describes one canvas entry, carrying both textValue and checked whatever its type.
 */
package ai.dalravex.companion.canvas

data class CanvasField(
    val id: String,
    val label: String,
    val type: CanvasFieldType,
    val textValue: String = "",
    val checked: Boolean = false,
)
