/*
 * Pairs the text shown to the user with optional instructions for the model.
 */
package ai.dalravex.companion.runtime

data class TaskInstructionDirectivePayload(
    val displayText: String,
    val instructionText: String?,
)
