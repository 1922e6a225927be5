/*
 * Holds an assistant reply split into optional tool-activity text and body.
 */
package ai.dalravex.companion.ui.screens

internal data class AssistantMessageSections(
    val toolActivity: String?,
    val body: String,
    val toolActivityTitle: String = "Steps",
)
