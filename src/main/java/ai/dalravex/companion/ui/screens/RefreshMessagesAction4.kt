/*
 * Captures the coroutine scope, stores, runtime client, read callback and Compose state holders
 * passed to refreshMessages, and exposes them as a () -> Unit whose invoke forwards all of them in
 * one call. The object has no state beyond these references and adds no checks or ordering of its
 * own. The MutableState fields are shared with whoever created them, so refreshMessages works on
 * live values at call time. Only socialBackendEnabled is a plain Boolean fixed at construction.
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
 * Internal, so any code in the same module can construct it and pass it wherever a no-argument
 * callback is expected. All 26 constructor parameters are private and read only by invoke.
 */
internal class RefreshMessagesAction4(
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
    // Calling it again forwards the same references again, and this class adds no guard against a
    // second call while one is in progress.
    override fun invoke() {
        // Named arguments keep the wiring correct if refreshMessages' parameter order changes.
        // This matters because seven fields are MutableState<Boolean> and six are MutableState
        // lists, and a positional mix-up between them would not be rejected.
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
