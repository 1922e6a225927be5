/*
 * Bundles the task title, source text, tools, observations, memory text and message histories into
 * one immutable value.
 */
package ai.dalravex.companion.runtime.local

/**
 * Only the first five fields are required; the rest default to empty or true.
 */
internal data class LocalAgentLoopContext(
    val taskTitle: String,
    val sourceText: String,
    val availableTools: List<LocalToolSpec>,
    val observations: List<LocalAgentToolObservation>,
    val memoryContext: String,
    val conversationHistory: List<LocalModelMessage> = emptyList(),
    val runTranscript: List<LocalModelMessage> = emptyList(),
    val activeSkillContext: String = "",
    val approvalRequiredToolsAllowed: Boolean = true,
    val screenContentToolsAllowed: Boolean = true,
    val appLocalMemoryToolsAllowed: Boolean = true
)
