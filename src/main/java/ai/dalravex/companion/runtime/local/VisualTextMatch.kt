/*
 * Records a matched text with its kind and integer x and y position.
 */
package ai.dalravex.companion.runtime.local

internal data class VisualTextMatch(
    val kind: String,
    val text: String,
    val x: Int,
    val y: Int,
)
