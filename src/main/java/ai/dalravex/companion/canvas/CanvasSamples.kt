/*
 * Builds one fixed CanvasSchema from the canvas data classes, with one text field, one checkbox
 * field and two actions, so schema rendering has a ready input.
 */
package ai.dalravex.companion.canvas

object CanvasSamples {
    /**
     * Created once, on first access of CanvasSamples; the checkbox entry sets checked to true and
     * leaves textValue at its empty default.
     */
    val taskReview = CanvasSchema(
        title = "Task Review",
        summary = "A small placeholder canvas for future ClawCanvas schema rendering.",
        fields = listOf(
            CanvasField(
                id = "intent",
                label = "Intent",
                type = CanvasFieldType.Text,
                textValue = "Summarize the shared note and suggest a next action.",
            ),
            CanvasField(
                id = "needs-confirmation",
                label = "Ask before running commands",
                type = CanvasFieldType.Checkbox,
                checked = true,
            ),
        ),
        actions = listOf(
            CanvasAction(id = "approve", label = "Approve"),
            CanvasAction(id = "edit", label = "Edit"),
        ),
    )
}
