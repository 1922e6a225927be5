/*
 * Bundles the state holders, stores, coroutine scope and read callback that refreshMessages needs
 * into one no-argument function object, so a caller can pass the refresh around as a plain () ->
 * Unit. Construction only stores the references, and nothing runs until invoke, which forwards
 * every field unchanged to refreshMessages. Because the MutableState fields are references,
 * refreshMessages sees and updates whatever those holders contain at call time, while
 * socialBackendEnabled keeps the value it had when the object was built.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversation
import ai.dalravex.companion.runtime.AgentConversationMessage
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxMessage
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillImportRecord
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Private to this file, so only code here can create it. Its parameters match refreshMessages'
 * named arguments one for one, and several share a type: seven are MutableState<Boolean>, such as
 * isLoading and messageIsError, and six are MutableState lists, so a swapped pair would still
 * compile.
 */
private class RefreshMessagesAction12(
    private val socialBackendEnabled: Boolean,
    private val scope: CoroutineScope,
    private val message: MutableState<String?>,
    private val conversationStore: AgentConversationStore,
    private val isLoading: MutableState<Boolean>,
    private val runtimeClient: RuntimeClient,
    private val nostrStatus: MutableState<NostrStatusResult?>,
    private val hasCheckedAgentIdentity: MutableState<Boolean>,
    private val agentIdentityConfigured: MutableState<Boolean>,
    private val messageIsError: MutableState<Boolean>,
    private val contactStore: AgentContactStore,
    private val contacts: MutableState<List<NostrContact>>,
    private val usesAgentConversationApi: MutableState<Boolean>,
    private val hasLoadedConversations: MutableState<Boolean>,
    private val conversations: MutableState<List<AgentConversation>>,
    private val selectedAgentKey: MutableState<String?>,
    private val selectedSection: MutableState<AgentSection>,
    private val isChatOpen: MutableState<Boolean>,
    private val conversationMessageStore: AgentConversationMessageStore,
    private val onConversationRead: (List<String>, Long?) -> Unit,
    private val locallyReadConversations: MutableState<Map<String, Long?>>,
    private val serverMessages: MutableState<List<AgentConversationMessage>>,
    private val localConversationMessages: MutableState<List<AgentMessageItem>>,
    private val inboxMessageStore: AgentInboxMessageStore,
    private val inboxMessages: MutableState<List<NostrInboxMessage>>,
    private val imports: MutableState<List<SkillImportRecord>>,
) : () -> Unit {
    // This object keeps no result or flag of its own, so each call forwards the same captured
    // arguments again.
    override fun invoke() {
        // Every argument is passed by name, so reordering refreshMessages' parameters cannot
        // silently route, for example, isLoading into messageIsError.
        refreshMessages(
            socialBackendEnabled = socialBackendEnabled,
            scope = scope,
            message = message,
            conversationStore = conversationStore,
            isLoading = isLoading,
            runtimeClient = runtimeClient,
            nostrStatus = nostrStatus,
            hasCheckedAgentIdentity = hasCheckedAgentIdentity,
            agentIdentityConfigured = agentIdentityConfigured,
            messageIsError = messageIsError,
            contactStore = contactStore,
            contacts = contacts,
            usesAgentConversationApi = usesAgentConversationApi,
            hasLoadedConversations = hasLoadedConversations,
            conversations = conversations,
            selectedAgentKey = selectedAgentKey,
            selectedSection = selectedSection,
            isChatOpen = isChatOpen,
            conversationMessageStore = conversationMessageStore,
            onConversationRead = onConversationRead,
            locallyReadConversations = locallyReadConversations,
            serverMessages = serverMessages,
            localConversationMessages = localConversationMessages,
            inboxMessageStore = inboxMessageStore,
            inboxMessages = inboxMessages,
            imports = imports,
        )
    }
}
