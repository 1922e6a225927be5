package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversation
import ai.dalravex.companion.runtime.AgentConversationMessage
import ai.dalravex.companion.runtime.AgentInboxFetchResult
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxMessage
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.ui.socialReadCutoff
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Social: chats with trusted contacts over Nostr relays, the contacts themselves, skills they
 * shared, and the relay inbox. Everything the backend last answered is kept per backend on this
 * phone and shown at once; a refresh pulls new events from the relays and reloads the lists.
 *
 * socialReadCutoffEntries are the app's "key@time" read entries; a conversation read up to its
 * last message shows no unread count. onConversationRead reports the keys and time of a
 * conversation just read. openAgentKey opens that contact's chat (once; onOpenAgentConsumed tells
 * the caller to clear it).
 */
@Composable
fun ContactsScreen(
    runtimeClient: RuntimeClient,
    backendKey: String,
    contentPadding: PaddingValues,
    socialBackendEnabled: Boolean = true,
    socialReadCutoffEntries: List<String> = emptyList(),
    openAgentKey: String? = null,
    onOpenAgentConsumed: () -> Unit = {},
    onConversationRead: (List<String>, Long) -> Unit = { _, _ -> },
    onOpenIdentitySettings: () -> Unit = {},
    onReviewSkillImports: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contactStore = remember(context, backendKey) { AgentContactStore(context, backendKey) }
    val conversationStore = remember(context, backendKey) { AgentConversationStore(context, backendKey) }
    val conversationMessageStore = remember(context, backendKey) { AgentConversationMessageStore(context, backendKey) }
    val inboxMessageStore = remember(context, backendKey) { AgentInboxMessageStore(context, backendKey) }
    val sentMessageStore = remember(context, backendKey) { AgentSentMessageStore(context, backendKey) }

    val message = remember(backendKey) { mutableStateOf<String?>(null) }
    val messageIsError = remember(backendKey) { mutableStateOf(false) }
    val isLoading = remember(backendKey) { mutableStateOf(false) }
    val nostrStatus = remember(backendKey) { mutableStateOf<NostrStatusResult?>(null) }
    val hasCheckedAgentIdentity = remember(backendKey) { mutableStateOf(false) }
    val agentIdentityConfigured = remember(backendKey) { mutableStateOf(false) }
    val contacts = remember(backendKey) { mutableStateOf(contactStore.load()) }
    // Assumed until the backend answers; an older backend without it falls back to the inbox.
    val usesAgentConversationApi = remember(backendKey) { mutableStateOf(true) }
    val hasLoadedConversations = remember(backendKey) { mutableStateOf(false) }
    val conversations = remember(backendKey) { mutableStateOf(conversationStore.load()) }
    val selectedAgentKey = remember(backendKey) { mutableStateOf<String?>(null) }
    val selectedSection = remember(backendKey) { mutableStateOf(AgentSection.Chats) }
    val isChatOpen = remember(backendKey) { mutableStateOf(false) }
    val locallyReadConversations = remember(backendKey) { mutableStateOf(mapOf<String, Long?>()) }
    val serverMessages = remember(backendKey) { mutableStateOf(conversationMessageStore.load()) }
    val localConversationMessages = remember(backendKey) { mutableStateOf(sentMessageStore.load()) }
    val inboxMessages = remember(backendKey) { mutableStateOf(inboxMessageStore.load()) }
    val imports = remember(backendKey) { mutableStateOf(listOf<SkillImportRecord>()) }

    val draft = remember(backendKey) { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val newAgentId = remember { mutableStateOf("") }
    val newAgentLabel = remember { mutableStateOf("") }
    val isSavingContact = remember { mutableStateOf(false) }
    val contactPendingDelete = remember { mutableStateOf<NostrContact?>(null) }
    val isImportBusy = remember { mutableStateOf(false) }

    val refresh = RefreshMessagesAction4(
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
        // A conversation without message times is read up to now.
        onConversationRead = { keys, cutoff -> onConversationRead(keys, cutoff ?: System.currentTimeMillis()) },
        locallyReadConversations = locallyReadConversations,
        serverMessages = serverMessages,
        localConversationMessages = localConversationMessages,
        inboxMessageStore = inboxMessageStore,
        inboxMessages = inboxMessages,
        imports = imports,
    )

    LaunchedEffect(backendKey, socialBackendEnabled) { refresh() }
    LaunchedEffect(localConversationMessages.value) { sentMessageStore.save(localConversationMessages.value) }
    LaunchedEffect(openAgentKey) {
        val key = openAgentKey ?: return@LaunchedEffect
        selectedSection.value = AgentSection.Chats
        selectedAgentKey.value = key
        isChatOpen.value = true
        onOpenAgentConsumed()
        refresh()
    }
    BackHandler(enabled = isChatOpen.value || selectedSection.value != AgentSection.Chats) {
        if (isChatOpen.value) isChatOpen.value = false else selectedSection.value = AgentSection.Chats
    }

    val visibleConversations = if (usesAgentConversationApi.value) {
        conversations.value
    } else {
        contacts.value.map { contact ->
            contact.toInboxConversation(
                inbox = inboxMessages.value,
                readCutoff = socialReadCutoffEntries.socialReadCutoff(contact.agentKeys()),
            )
        }
    }
    val pendingImports = imports.value.filter { it.status == "pending" }
    val chatKey = selectedAgentKey.value

    if (selectedSection.value == AgentSection.Chats && isChatOpen.value && chatKey != null) {
        val peer = visibleConversations.firstOrNull { it.matchesAgentKey(chatKey) }?.toAgentPeer()
            ?: contacts.value.firstOrNull { it.matchesAgentKey(chatKey) }?.toAgentPeer()
            ?: AgentPeer(agentId = chatKey, label = chatKey.shortAgentAddress(), trusted = false)
        val items = chatMessageItems(
            peer = peer,
            usesAgentConversationApi = usesAgentConversationApi.value,
            serverMessages = serverMessages.value,
            inboxMessages = inboxMessages.value,
            localMessages = localConversationMessages.value,
        ).asReversed()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AgentChatHeader(
                peer = peer,
                isLoading = isLoading.value,
                onBack = { isChatOpen.value = false },
                onRefresh = refresh,
                onClear = {
                    clearAgentChat(
                        scope = scope,
                        runtimeClient = runtimeClient,
                        peer = peer,
                        serverMessages = serverMessages,
                        localConversationMessages = localConversationMessages,
                        conversationMessageStore = conversationMessageStore,
                        message = message,
                        messageIsError = messageIsError,
                        refresh = refresh,
                    )
                },
            )
            SocialStatusMessage(message.value, messageIsError.value)
            // Newest at the bottom, where the list starts.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
            ) {
                items(items, key = { it.id }) { item -> AgentMessageBubble(item) }
            }
            if (items.isEmpty()) {
                Text(
                    "No messages yet. Say hello.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            AgentMessageComposer(
                draft = draft.value,
                isSending = isSending.value,
                onDraftChanged = { draft.value = it },
                onFocusChanged = {},
                onSend = {
                    sendAgentChatMessage(
                        scope = scope,
                        runtimeClient = runtimeClient,
                        peer = peer,
                        usesAgentConversationApi = usesAgentConversationApi.value,
                        draft = draft,
                        isSending = isSending,
                        localConversationMessages = localConversationMessages,
                        message = message,
                        messageIsError = messageIsError,
                        refresh = refresh,
                    )
                },
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val section = selectedSection.value
        if (section == AgentSection.Chats) {
            ScreenHeader("Social", section.subtitle)
            SocialStatusMessage(message.value, messageIsError.value)
            if (hasCheckedAgentIdentity.value && !agentIdentityConfigured.value) {
                AgentIdentityCard(nostrStatus.value, hasCheckedAgentIdentity.value, onOpenIdentitySettings)
            }
            SectionCard(title = section.title) {
                if (visibleConversations.isEmpty()) {
                    Text(
                        if (isLoading.value && !hasLoadedConversations.value) {
                            "Loading conversations..."
                        } else {
                            "No conversations yet. Add a trusted contact to start one."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(
                        onClick = { selectedSection.value = AgentSection.TrustedAgents },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Add Contact")
                    }
                }
                visibleConversations.forEach { conversation ->
                    AgentConversationRow(
                        conversation = conversation,
                        unreadCount = conversation.visibleUnreadCount(socialReadCutoffEntries, locallyReadConversations.value),
                        onOpen = {
                            selectedAgentKey.value = conversation.agentId
                            isChatOpen.value = true
                            refresh()
                        },
                    )
                }
                if (isLoading.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            listOf(AgentSection.TrustedAgents, AgentSection.SkillImports, AgentSection.RelayInbox).forEach { entry ->
                AgentSectionEntryCard(
                    section = entry,
                    badge = if (entry == AgentSection.SkillImports) pendingImports.size else 0,
                    onOpen = { selectedSection.value = entry },
                )
            }
        } else {
            TextButton(onClick = { selectedSection.value = AgentSection.Chats }) {
                Text("Back")
            }
            ScreenHeader(section.title, section.subtitle)
            SocialStatusMessage(message.value, messageIsError.value)
            when (section) {
                AgentSection.TrustedAgents -> {
                    AddTrustedAgentCard(
                        agentId = newAgentId.value,
                        label = newAgentLabel.value,
                        isSaving = isSavingContact.value,
                        onAgentIdChanged = { newAgentId.value = it.trim() },
                        onLabelChanged = { newAgentLabel.value = it },
                        onSave = {
                            saveTrustedContact(
                                scope = scope,
                                runtimeClient = runtimeClient,
                                agentId = newAgentId,
                                label = newAgentLabel,
                                isSaving = isSavingContact,
                                message = message,
                                messageIsError = messageIsError,
                                refresh = refresh,
                            )
                        },
                    )
                    SectionCard(title = section.title) {
                        if (contacts.value.isEmpty()) {
                            Text(
                                "No trusted contacts yet.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        contacts.value.forEach { contact ->
                            TrustedContactRow(
                                contact = contact,
                                enabled = !isLoading.value,
                                onDelete = { contactPendingDelete.value = contact },
                            )
                        }
                    }
                }
                AgentSection.SkillImports -> {
                    if (pendingImports.isEmpty()) {
                        Text(
                            "No shared skills are waiting.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    pendingImports.forEach { record ->
                        val sender = record.source.senderPubkey ?: record.packageInfo.senderPubkey
                        SkillImportCard(
                            record = record,
                            senderLabel = contacts.value.firstOrNull { sender != null && it.matchesAgentKey(sender) }?.label
                                ?: sender?.shortAgentAddress()
                                ?: "Unknown sender",
                            busy = isImportBusy.value,
                            onReview = onReviewSkillImports,
                            onImport = {
                                resolveSkillImport(scope, runtimeClient, record, accept = true, isImportBusy, message, messageIsError, refresh)
                            },
                            onReject = {
                                resolveSkillImport(scope, runtimeClient, record, accept = false, isImportBusy, message, messageIsError, refresh)
                            },
                        )
                    }
                }
                AgentSection.RelayInbox -> {
                    AgentIdentityCard(nostrStatus.value, hasCheckedAgentIdentity.value, onOpenIdentitySettings)
                    RelayInboxCard(
                        messages = inboxMessages.value.map { it.toAgentMessageItem() },
                        isLoading = isLoading.value,
                        onRefresh = refresh,
                    )
                }
                AgentSection.Chats -> Unit
            }
        }
    }

    contactPendingDelete.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactPendingDelete.value = null },
            title = { Text("Delete trusted contact?") },
            text = {
                Text(
                    "This removes the contact from this phone. Messages already sent through relays are not recalled, and messages from this sender will be ignored until you add them again.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        contactPendingDelete.value = null
                        deleteTrustedContact(scope, runtimeClient, contact, selectedAgentKey, isChatOpen, message, messageIsError, refresh)
                    },
                ) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { contactPendingDelete.value = null }) {
                    Text("Cancel")
                }
            },
        )
    }
}

@Composable
private fun SocialStatusMessage(message: String?, isError: Boolean) {
    if (message.isNullOrBlank()) return
    Text(
        message,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Loads everything Social shows. The identity comes first: without one there is nothing to fetch.
 * Then the relays are asked for new events (fetchAgentInbox), so the contact, conversation and
 * inbox lists read after it include them. The open chat's messages are reloaded and the chat
 * counts as read up to its newest message. Each list keeps its last value when its call fails, and
 * each answer is stored for the next start.
 */
internal fun refreshMessages(
    socialBackendEnabled: Boolean,
    scope: CoroutineScope,
    message: MutableState<String?>,
    conversationStore: AgentConversationStore,
    isLoading: MutableState<Boolean>,
    runtimeClient: RuntimeClient,
    nostrStatus: MutableState<NostrStatusResult?>,
    hasCheckedAgentIdentity: MutableState<Boolean>,
    agentIdentityConfigured: MutableState<Boolean>,
    messageIsError: MutableState<Boolean>,
    contactStore: AgentContactStore,
    contacts: MutableState<List<NostrContact>>,
    usesAgentConversationApi: MutableState<Boolean>,
    hasLoadedConversations: MutableState<Boolean>,
    conversations: MutableState<List<AgentConversation>>,
    selectedAgentKey: MutableState<String?>,
    selectedSection: MutableState<AgentSection>,
    isChatOpen: MutableState<Boolean>,
    conversationMessageStore: AgentConversationMessageStore,
    onConversationRead: (List<String>, Long?) -> Unit,
    locallyReadConversations: MutableState<Map<String, Long?>>,
    serverMessages: MutableState<List<AgentConversationMessage>>,
    localConversationMessages: MutableState<List<AgentMessageItem>>,
    inboxMessageStore: AgentInboxMessageStore,
    inboxMessages: MutableState<List<NostrInboxMessage>>,
    imports: MutableState<List<SkillImportRecord>>,
) {
    if (!socialBackendEnabled) {
        message.value = "Social messaging is not available on this backend."
        messageIsError.value = false
        return
    }
    scope.launch {
        isLoading.value = true
        try {
            val status = runCatching { runtimeClient.getNostrStatus() }
                .getOrElse { error ->
                    if (error is CancellationException) throw error
                    NostrStatusResult(success = false, message = error.message ?: "Social identity is not available.")
                }
            nostrStatus.value = status
            hasCheckedAgentIdentity.value = true
            agentIdentityConfigured.value = status.configured
            if (!status.configured) {
                message.value = status.message.ifBlank { "Create an Agent ID to exchange messages with trusted contacts." }
                messageIsError.value = !status.success
                return@launch
            }

            val fetch = runCatching { runtimeClient.fetchAgentInbox() }
                .getOrElse { error ->
                    if (error is CancellationException) throw error
                    AgentInboxFetchResult(success = false, message = error.message ?: "Unable to reach the relays.")
                }

            runCatching { runtimeClient.listNostrContacts() }
                .onSuccess { contacts.value = contactStore.save(it) }

            val conversationList = runCatching { runtimeClient.listAgentConversations() }.getOrNull()
            usesAgentConversationApi.value = conversationList?.success == true
            if (conversationList != null && conversationList.success) {
                conversations.value = conversationStore.save(conversationList.conversations)
                hasLoadedConversations.value = true
            }

            val openKey = selectedAgentKey.value
            if (openKey != null && isChatOpen.value && selectedSection.value == AgentSection.Chats && usesAgentConversationApi.value) {
                val conversation = conversations.value.firstOrNull { it.matchesAgentKey(openKey) }
                val agentId = conversation?.agentId ?: openKey
                val result = runCatching { runtimeClient.listAgentMessages(agentId) }.getOrNull()
                if (result != null && result.success) {
                    serverMessages.value = conversationMessageStore.save(
                        replaceAgentMessages(agentId, serverMessages.value, result.messages),
                    )
                    val keys = conversation?.agentKeys() ?: listOf(openKey)
                    // A sent copy kept on this phone goes once the backend lists the same message.
                    localConversationMessages.value = localConversationMessages.value.filterNot { local ->
                        local.agentId in keys && result.messages.any { it.matchesLocalMessage(local) }
                    }
                    val cutoff = result.messages.mapNotNull { it.createdAt }.maxOrNull()
                    locallyReadConversations.value = locallyReadConversations.value + keys.associateWith { cutoff }
                    onConversationRead(keys, cutoff)
                    // One call marks the whole conversation read on the backend.
                    result.messages.lastOrNull { it.direction != "outgoing" && !it.read }?.let { unread ->
                        runCatching { runtimeClient.markAgentMessageRead(unread.id, conversation = true) }
                    }
                }
            }

            runCatching { runtimeClient.fetchNostrInbox() }
                .onSuccess { inbox -> if (inbox.success) inboxMessages.value = inboxMessageStore.save(inbox.messages) }
            // Without the conversation API the open chat is its inbox messages, read up to the newest.
            if (openKey != null && isChatOpen.value && selectedSection.value == AgentSection.Chats && !usesAgentConversationApi.value) {
                val keys = contacts.value.firstOrNull { it.matchesAgentKey(openKey) }?.agentKeys() ?: listOf(openKey)
                val cutoff = inboxMessages.value
                    .filter { it.fromNpub in keys || it.fromPubkey in keys }
                    .mapNotNull { it.createdAt }
                    .maxOrNull()
                locallyReadConversations.value = locallyReadConversations.value + keys.associateWith { cutoff }
                onConversationRead(keys, cutoff)
            }
            runCatching { runtimeClient.listSkillImports() }
                .onSuccess { imports.value = it }

            // A quiet fetch leaves the message of the action that asked for this refresh; a
            // fetch that brought news or failed says so.
            if (!fetch.success || fetch.newMessageCount > 0) {
                message.value = fetch.message
                messageIsError.value = !fetch.success
            }
        } finally {
            isLoading.value = false
        }
    }
}

/**
 * Without the conversation API each trusted contact is a conversation, its inbox messages the
 * incoming side; those after the read cutoff count as unread.
 */
private fun NostrContact.toInboxConversation(inbox: List<NostrInboxMessage>, readCutoff: Long?): AgentConversation {
    val keys = agentKeys()
    val matching = inbox.filter { it.fromNpub in keys || it.fromPubkey in keys }
    val latest = matching.maxByOrNull { it.createdAt ?: 0L }
    return AgentConversation(
        agentId = agentAddress(),
        pubkey = pubkey,
        npub = npub,
        label = label,
        trusted = trusted,
        lastMessage = latest?.text.orEmpty(),
        lastMessageAt = latest?.createdAt,
        unreadCount = matching.count { (it.createdAt ?: 0L) > (readCutoff ?: Long.MIN_VALUE) },
        messageCount = matching.size,
        hasPendingSkillImport = matching.any { it.pendingImportId != null },
        updatedAt = updatedAt,
    )
}

/**
 * The backend's unread count, unless this phone has read the conversation up to its last message
 * (the app's read entries, or a read in this screen).
 */
private fun AgentConversation.visibleUnreadCount(socialReadCutoffEntries: List<String>, locallyRead: Map<String, Long?>): Int {
    val keys = agentKeys()
    val cutoffs = listOfNotNull(socialReadCutoffEntries.socialReadCutoff(keys)) +
        keys.filter { it in locallyRead }.map { locallyRead[it] ?: 0L }
    val cutoff = cutoffs.maxOrNull() ?: return unreadCount
    return if ((lastMessageAt ?: 0L) <= cutoff) 0 else unreadCount
}

/**
 * The open chat, oldest first: the backend's messages (or, without the conversation API, the
 * inbox's) and the sent copies the backend does not list yet.
 */
private fun chatMessageItems(
    peer: AgentPeer,
    usesAgentConversationApi: Boolean,
    serverMessages: List<AgentConversationMessage>,
    inboxMessages: List<NostrInboxMessage>,
    localMessages: List<AgentMessageItem>,
): List<AgentMessageItem> {
    val keys = listOfNotNull(peer.agentId, peer.npub, peer.pubkey).filter { it.isNotBlank() }
    val server = serverMessages.filter { message -> keys.any { message.matchesAgentKey(it) } }
    val remote = if (usesAgentConversationApi) {
        server.map { it.toAgentMessageItem(peer) }
    } else {
        inboxMessages.filter { it.fromNpub in keys || it.fromPubkey in keys }.map { it.toAgentMessageItem() }
    }
    val local = localMessages.filter { it.agentId in keys && server.none { message -> message.matchesLocalMessage(it) } }
    return (remote + local).sortedBy { it.createdAt ?: 0L }
}

/**
 * Sends the draft. On success the draft clears and a sent copy shows until the backend lists the
 * message; on failure the draft stays for another try.
 */
private fun sendAgentChatMessage(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    peer: AgentPeer,
    usesAgentConversationApi: Boolean,
    draft: MutableState<String>,
    isSending: MutableState<Boolean>,
    localConversationMessages: MutableState<List<AgentMessageItem>>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    refresh: () -> Unit,
) {
    val text = draft.value.trim()
    if (text.isBlank()) return
    scope.launch {
        isSending.value = true
        val result = runCatching {
            if (usesAgentConversationApi) {
                runtimeClient.sendAgentConversationMessage(peer.agentId, text)
            } else {
                runtimeClient.sendAgentMessage(peer.pubkey ?: peer.agentId, text)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            RuntimeCommandResult(false, error.message ?: "Unable to send the message.")
        }
        if (result.success) {
            val now = System.currentTimeMillis()
            localConversationMessages.value = localConversationMessages.value + AgentMessageItem(
                id = "sent_$now",
                agentId = peer.agentId,
                fromLabel = peer.label,
                text = text,
                createdAt = now,
                outgoing = true,
            )
            draft.value = ""
        }
        message.value = result.message
        messageIsError.value = !result.success
        isSending.value = false
        refresh()
    }
}

private fun clearAgentChat(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    peer: AgentPeer,
    serverMessages: MutableState<List<AgentConversationMessage>>,
    localConversationMessages: MutableState<List<AgentMessageItem>>,
    conversationMessageStore: AgentConversationMessageStore,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    refresh: () -> Unit,
) {
    scope.launch {
        val result = runCatching { runtimeClient.clearAgentConversation(peer.agentId) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                RuntimeCommandResult(false, error.message ?: "Unable to clear the chat.")
            }
        if (result.success) {
            val keys = listOfNotNull(peer.agentId, peer.npub, peer.pubkey).filter { it.isNotBlank() }
            serverMessages.value = conversationMessageStore.save(
                serverMessages.value.filterNot { stored -> keys.any { stored.matchesAgentKey(it) } },
            )
            localConversationMessages.value = localConversationMessages.value.filterNot { it.agentId in keys }
        }
        message.value = result.message
        messageIsError.value = !result.success
        refresh()
    }
}

/**
 * The fields clear only on success, so a mistyped ID can be corrected.
 */
private fun saveTrustedContact(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    agentId: MutableState<String>,
    label: MutableState<String>,
    isSaving: MutableState<Boolean>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    refresh: () -> Unit,
) {
    scope.launch {
        isSaving.value = true
        val result = runCatching { runtimeClient.saveNostrContact(agentId.value.trim(), label.value.trim()) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                RuntimeCommandResult(false, error.message ?: "Unable to save the contact.")
            }
        if (result.success) {
            agentId.value = ""
            label.value = ""
        }
        message.value = result.message
        messageIsError.value = !result.success
        isSaving.value = false
        refresh()
    }
}

/**
 * An open chat with the deleted contact closes.
 */
private fun deleteTrustedContact(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    contact: NostrContact,
    selectedAgentKey: MutableState<String?>,
    isChatOpen: MutableState<Boolean>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    refresh: () -> Unit,
) {
    scope.launch {
        val result = runCatching { runtimeClient.deleteNostrContact(contact.pubkey.ifBlank { contact.npub }) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                RuntimeCommandResult(false, error.message ?: "Unable to delete the contact.")
            }
        if (result.success && selectedAgentKey.value?.let(contact::matchesAgentKey) == true) {
            isChatOpen.value = false
            selectedAgentKey.value = null
        }
        message.value = result.message
        messageIsError.value = !result.success
        refresh()
    }
}

/**
 * Accepting installs the shared skill as a draft; rejecting drops it.
 */
private fun resolveSkillImport(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    record: SkillImportRecord,
    accept: Boolean,
    isBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    refresh: () -> Unit,
) {
    scope.launch {
        isBusy.value = true
        val result = runCatching {
            if (accept) runtimeClient.acceptSkillImport(record.importId) else runtimeClient.rejectSkillImport(record.importId)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            RuntimeCommandResult(false, error.message ?: "Unable to update the shared skill.")
        }
        message.value = result.message
        messageIsError.value = !result.success
        isBusy.value = false
        refresh()
    }
}
