/*
 * Kinds of canvas field; CanvasSamples pairs Text with textValue and Checkbox with checked.
 */
package ai.dalravex.companion.canvas

enum class CanvasFieldType {
    Text,
    Checkbox,
}
