/*
 * Reports an inbox refresh: success, counts of new and updated messages and imports, and changed
 * conversation ids.
 */
package ai.dalravex.companion.runtime

data class AgentInboxFetchResult(
    val success: Boolean = false,
    val message: String = "",
    val newMessageCount: Int = 0,
    val updatedMessageCount: Int = 0,
    val newImportCount: Int = 0,
    val updatedConversationIds: List<String> = emptyList(),
)
