package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient
import android.content.Context

/**
 * Each call goes to the remote runtime while isRemoteConnected() is true and to the local runtime
 * otherwise; if the remote call throws, the same command is repeated locally.
 */
class HybridRuntimeClient(
    context: Context
) : RuntimeClient {
    /**
     * The application context is used so this long-lived client does not keep an Activity alive.
     */
    private val local = LocalAppRuntimeClient(context.applicationContext)
    /**
     * The remote client is handed this same local instance as its fallback.
     */
    private val remote: RuntimeClient = OpenClawRemoteRuntimeClient(
        context = context.applicationContext,
        fallbackProvider = { local }
    )

    override suspend fun markAgentMessageRead(
        messageId: String,
        conversation: Boolean
    ): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.markAgentMessageRead(messageId, conversation)
        }
        return runCatching { remote.markAgentMessageRead(messageId, conversation) }
            .getOrElse { local.markAgentMessageRead(messageId, conversation) }
    }

    override suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.clearAgentConversation(agentId)
        }
        return runCatching { remote.clearAgentConversation(agentId) }
            .getOrElse { local.clearAgentConversation(agentId) }
    }

    override suspend fun shareSkill(id: String): SkillShareResult {
        // Skills that exist locally are always shared from the local runtime.
        if (local.hasSkill(id)) {
            return local.shareSkill(id)
        }
        // Reached only for skills not held locally.
        if (!isRemoteConnected()) {
            return local.shareSkill(id)
        }
        return runCatching { remote.shareSkill(id) }
            .getOrElse { local.shareSkill(id) }
    }

    override suspend fun shareSkillViaNostr(
        id: String,
        recipientPubkey: String,
        message: String?
    ): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.shareSkillViaNostr(id, recipientPubkey, message)
        }
        return runCatching {
            remote.shareSkillViaNostr(id, recipientPubkey, message)
        }.getOrElse {
            local.shareSkillViaNostr(id, recipientPubkey, message)
        }
    }

}
