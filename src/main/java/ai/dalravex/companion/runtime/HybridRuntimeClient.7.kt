package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Agent conversation, message and inbox calls go to the remote client when it is connected,
// and to the local client otherwise or when the remote call fails.
class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {
    /**
     * Connection is checked again on every call, not cached. Any exception from the remote call
     * falls back to local, but exceptions from the local client are not caught and reach the
     * caller.
     */
    override suspend fun listAgentConversations(): AgentConversationListResult {
        return if (isRemoteConnected()) {
            runCatching { remote.listAgentConversations() }.getOrElse { local.listAgentConversations() }
        } else {
            local.listAgentConversations()
        }
    }

    override suspend fun listAgentMessages(
        agentId: String,
        limit: Int,
    ): AgentConversationMessagesResult {
        return if (isRemoteConnected()) {
            runCatching { remote.listAgentMessages(agentId, limit) }
                .getOrElse { local.listAgentMessages(agentId, limit) }
        } else {
            local.listAgentMessages(agentId, limit)
        }
    }

    /**
     * If the remote send throws, the same message is then sent through the local client.
     */
    override suspend fun sendAgentConversationMessage(
        agentId: String,
        message: String,
    ): RuntimeCommandResult {
        return if (isRemoteConnected()) {
            runCatching { remote.sendAgentConversationMessage(agentId, message) }
                .getOrElse { local.sendAgentConversationMessage(agentId, message) }
        } else {
            local.sendAgentConversationMessage(agentId, message)
        }
    }

    override suspend fun fetchAgentInbox(limit: Int): AgentInboxFetchResult {
        return if (isRemoteConnected()) {
            runCatching { remote.fetchAgentInbox(limit) }.getOrElse { local.fetchAgentInbox(limit) }
        } else {
            local.fetchAgentInbox(limit)
        }
    }

}
