/*
 * Records one tool step's number, tool id, input text and output.
 */
package ai.dalravex.companion.runtime.local

data class LocalAgentToolObservation(
    val step: Int,
    val toolId: String,
    val input: String,
    val output: String,
)
