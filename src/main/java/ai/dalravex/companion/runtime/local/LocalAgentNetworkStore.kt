/*
 * Keeps an app-local Nostr agent identity, its contacts, its conversation messages and its
 * skill-import records in one private SharedPreferences file. Each collection is stored as a JSON
 * string under its own key, parsed again on every read and rewritten in full on every change, and
 * most of these writes hold one shared lock. Sending builds and signs a kind-1 event, checks it
 * locally, publishes it through LocalNostrRelayClient to the identity's and the contact's relays,
 * and records the outcome as an outgoing message. Fetching asks every known relay for events
 * tagged with this identity, keeps validly signed ones from trusted contacts, and stores them as
 * messages; skill shares also become pending imports, which are later accepted or rejected.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversation
import ai.dalravex.companion.runtime.AgentConversationListResult
import ai.dalravex.companion.runtime.AgentConversationMessage
import ai.dalravex.companion.runtime.AgentConversationMessagesResult
import ai.dalravex.companion.runtime.AgentInboxFetchResult
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxMessage
import ai.dalravex.companion.runtime.NostrInboxResult
import ai.dalravex.companion.runtime.NostrSetupResult
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillImportSource
import ai.dalravex.companion.runtime.SkillSharePackageInfo

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lock is per instance, so it orders writes made through one store object. Two stores built on
 * the same Context still read and write the same preferences file.
 */
class LocalAgentNetworkStore(context: Context) {
    /**
     * Uses applicationContext so the store holds no Activity reference. Because each list is a
     * single JSON string here, every save replaces the whole stored list.
     */
    private val prefs = context.applicationContext.getSharedPreferences("local_agent_network", Context.MODE_PRIVATE)
    /**
     * Used both for publishing in publishToContact and for querying in fetchInbox. Relay URLs are
     * passed on each call.
     */
    private val relayClient = LocalNostrRelayClient()
    /**
     * Monitor for the synchronized blocks. It keeps read-all, transform, save-all cycles on this
     * instance from interleaving, which would otherwise let one update overwrite another.
     */
    private val lock = Any()

    /**
     * Reads without the lock. configured is true only when a non-blank public key is stored, so an
     * identity that fails to parse (identity() returns null) reports as unconfigured with
     * DEFAULT_RELAYS.
     */
    fun status(): NostrStatusResult {
        val identity = identity()
        val contacts = contacts()
        return NostrStatusResult(
            success = true,
            configured = !identity?.publicKey.isNullOrBlank(),
            publicKey = identity?.publicKey,
            npub = identity?.publicKey?.let(LocalNostrKey::npub),
            relays = identity?.relays ?: DEFAULT_RELAYS,
            contacts = contacts,
            message = if (identity?.publicKey.isNullOrBlank()) {
                "Create an Agent ID to exchange messages."
            } else {
                "Agent ID is ready."
            },
        )
    }

    /**
     * Picks the key in this order: a non-blank supplied key (normalized, then turned into a pair),
     * then the stored private key, then a freshly generated pair. If the supplied key fails
     * normalization or pair creation, the method returns before saving, so an existing identity
     * stays as it was. Display name and createdAt carry over from the stored identity. Relays are
     * replaced by the normalized argument, which falls back to DEFAULT_RELAYS when no entry is
     * valid.
     */
    fun setupIdentity(secretKey: String?, relays: List<String>): NostrSetupResult = synchronized(lock) {
        val normalizedRelays = normalizeRelays(relays)
        val existing = identity()
        // Whitespace-only input counts as no key, so the stored or a generated key is used
        // instead.
        val suppliedKey = secretKey?.takeIf { it.isNotBlank() }
        val pair = when {
            suppliedKey != null -> LocalNostrKey.normalizePrivateKey(suppliedKey)?.let(LocalNostrKeyPair::fromPrivateKey)
            // Rebuilds the pair from the stored private key, so the public key is derived again
            // rather than read from the stored publicKey field. If that rebuild yields null, the
            // result is "Invalid recovery key."
            existing != null && existing.privateKey.isNotBlank() -> LocalNostrKeyPair.fromPrivateKey(existing.privateKey)
            else -> LocalNostrKeyPair.generate()
        } ?: return NostrSetupResult(
            success = false,
            configured = false,
            publicKey = null,
            npub = null,
            nsec = null,
            relays = normalizedRelays,
            message = "Invalid recovery key.",
        )
        val now = System.currentTimeMillis()
        val identity = LocalAgentIdentity(
            privateKey = pair.privateKeyHex,
            publicKey = pair.publicKeyHex,
            displayName = existing?.displayName ?: "This Device",
            relays = normalizedRelays,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
        )
        // The identity is saved before the result is built, so the returned nsec belongs to the
        // identity now stored.
        saveIdentity(identity)
        NostrSetupResult(
            success = true,
            configured = true,
            publicKey = identity.publicKey,
            npub = LocalNostrKey.npub(identity.publicKey),
            nsec = LocalNostrKey.nsec(identity.privateKey),
            relays = normalizedRelays,
            message = "App-local Agent ID is saved on this phone.",
        )
    }

    /**
     * Holds the lock so it is ordered with setupIdentity on this instance. The nsec is derived
     * from the stored private key.
     */
    fun exportRecoveryKey(): NostrSetupResult = synchronized(lock) {
        val identity = identity()
            ?: return NostrSetupResult(
                success = false,
                configured = false,
                publicKey = null,
                npub = null,
                nsec = null,
                relays = DEFAULT_RELAYS,
                message = "Create an Agent ID before exporting a recovery key.",
            )
        // If the stored private key cannot be rebuilt into a pair, the result still carries the
        // stored public key and its npub. It reports configured when that key is non-blank, but it
        // never includes an nsec.
        val pair = LocalNostrKeyPair.fromPrivateKey(identity.privateKey)
            ?: return NostrSetupResult(
                success = false,
                configured = identity.publicKey.isNotBlank(),
                publicKey = identity.publicKey.ifBlank { null },
                npub = identity.publicKey.takeIf { it.isNotBlank() }?.let(LocalNostrKey::npub),
                nsec = null,
                relays = identity.relays,
                message = "The saved Agent ID cannot be exported. Restore from a known recovery key or create a new Agent ID.",
            )
        // On success every key value comes from the rebuilt pair, not from the stored publicKey
        // field.
        NostrSetupResult(
            success = true,
            configured = true,
            publicKey = pair.publicKeyHex,
            npub = LocalNostrKey.npub(pair.publicKeyHex),
            nsec = LocalNostrKey.nsec(pair.privateKeyHex),
            relays = identity.relays,
            message = "Recovery key is ready.",
        )
    }

    /**
     * Unlocked read. When the list was last saved by saveContact, it is ordered by lowercase
     * label.
     */
    fun listContacts(): List<NostrContact> = contacts()

    /**
     * Accepts an npub or a hex key; input that normalizePublicKey rejects returns the error and
     * changes nothing. An existing contact is matched on pubkey ignoring case and updated with
     * copy, which keeps its id, npub, pubkey and createdAt. Otherwise a new contact with a random
     * UUID id is created.
     */
    fun saveContact(pubkeyOrNpub: String, label: String, relays: List<String>, trusted: Boolean): RuntimeCommandResult = synchronized(lock) {
        val pubkey = LocalNostrKey.normalizePublicKey(pubkeyOrNpub)
            ?: return RuntimeCommandResult(false, "Enter a valid npub or 64-character public key.")
        val now = System.currentTimeMillis()
        val existing = contacts()
        // A blank label falls back to "Nostr " followed by LocalNostrKey.short of the key.
        val contactLabel = label.trim().ifBlank { "Nostr ${LocalNostrKey.short(pubkey)}" }
        val contactRelays = normalizeRelays(relays)
        val contact = existing.firstOrNull { it.pubkey.equals(pubkey, ignoreCase = true) }
            ?.copy(label = contactLabel, relays = contactRelays, trusted = trusted, updatedAt = now)
            ?: NostrContact(
                id = "local-contact-${UUID.randomUUID()}",
                pubkey = pubkey,
                npub = LocalNostrKey.npub(pubkey),
                label = contactLabel,
                relays = contactRelays,
                trusted = trusted,
                createdAt = now,
                updatedAt = now,
            )
        // Every case-insensitive match is removed before appending, so stored entries that differ
        // only in letter case collapse to this one contact.
        val next = existing.filterNot { it.pubkey.equals(pubkey, ignoreCase = true) } + contact
        // Sorting by lowercase label fixes the stored order. saveContacts then keeps only the
        // first MAX_CONTACTS entries of that order.
        saveContacts(next.sortedBy { it.label.lowercase() })
        ensureConversation(contact)
        RuntimeCommandResult(true, "Trusted contact saved.")
    }

    /**
     * Falls back to the raw argument when it is not a valid key, so a contact can also be found by
     * its id, which NostrContact.matches checks. All removals happen under one lock: the contact,
     * its messages, and the skill imports sent from its pubkey. The clear-conversation timestamp
     * for that key stays in preferences.
     */
    fun deleteContact(pubkeyOrNpub: String): RuntimeCommandResult = synchronized(lock) {
        val key = LocalNostrKey.normalizePublicKey(pubkeyOrNpub) ?: pubkeyOrNpub
        val contact = contacts().firstOrNull { it.matches(key) }
            ?: return RuntimeCommandResult(false, "Contact was not found.")
        // Reads the list again instead of reusing the lookup. Under the lock it sees the same
        // stored data.
        saveContacts(contacts().filterNot { it.matches(key) })
        // Removes messages whose agentId is the contact's npub or whose pubkey is its pubkey.
        // Those are the fields that importEvent and publishToContact fill in.
        saveMessages(messages().filterNot { it.agentId == contact.npub || it.pubkey == contact.pubkey })
        saveImports(imports().filterNot { it.source.senderPubkey == contact.pubkey })
        RuntimeCommandResult(true, "Trusted contact deleted.")
    }

    /**
     * Conversations are built from contacts. A contact with no messages still appears, and
     * messages from a sender who is no longer a contact do not.
     */
    fun listConversations(): AgentConversationListResult =
        AgentConversationListResult(true, "App-local conversations loaded.", conversations())

    /**
     * Builds aliases from the argument, the matched contact's npub and pubkey, and the normalized
     * argument, dropping blanks, so a message stored under any of those forms is found. Messages
     * without createdAt sort after all timed ones. takeLast keeps the newest limit rows in
     * ascending order. Example: five messages with limit 2 return the fourth and fifth. A negative
     * limit makes takeLast throw IllegalArgumentException.
     */
    fun listMessages(agentId: String, limit: Int): AgentConversationMessagesResult {
        val contact = contactFor(agentId)
        // With no contact and an argument that is not a key, pubkey is empty and the blank filter
        // below removes it from the aliases.
        val pubkey = contact?.pubkey ?: LocalNostrKey.normalizePublicKey(agentId) ?: ""
        val aliases = listOf(agentId, contact?.npub, contact?.pubkey, pubkey)
            .filterNotNull()
            .filter { it.isNotBlank() }
        val rows = messages()
            .filter { message -> aliases.any { alias -> message.matches(alias) } }
            .sortedBy { it.createdAt ?: Long.MAX_VALUE }
            .takeLast(limit)
        return AgentConversationMessagesResult(true, "", agentId, rows)
    }

    /**
     * Needs a stored identity and a contact found by npub, pubkey or normalized key. The text is
     * trimmed and must not be blank. The event content is the body wrapped by messageContent with
     * the sender's display name, while the local record keeps only the trimmed body.
     */
    suspend fun sendMessage(agentId: String, text: String): RuntimeCommandResult {
        val identity = identity() ?: return RuntimeCommandResult(false, "Create an Agent ID before sending messages.")
        val contact = contactFor(agentId) ?: return RuntimeCommandResult(false, "Add this agent as a trusted contact before sending messages.")
        val body = text.trim()
        if (body.isBlank()) return RuntimeCommandResult(false, "Message is empty.")
        return publishToContact(
            identity = identity,
            contact = contact,
            eventKind = 31337,
            content = LocalNostrAgentPayload.messageContent(body, identity.displayName),
            fallbackText = body,
            pendingImportId = null,
        )
    }

    /**
     * packageJson and message are passed on as given. The event content comes from skillContent,
     * and the local outgoing message records skillShareText instead of the raw package JSON.
     */
    suspend fun shareSkill(contactKey: String, packageJson: String, message: String): RuntimeCommandResult {
        val identity = identity() ?: return RuntimeCommandResult(false, "Create an Agent ID before sharing skills.")
        val contact = contactFor(contactKey) ?: return RuntimeCommandResult(false, "Add this agent as a trusted contact before sharing skills.")
        // Kind 31338 makes publishToContact tag the event as dalravex.skill_package and record the
        // outgoing message with envelope type skill_package.
        return publishToContact(
            identity = identity,
            contact = contact,
            eventKind = 31338,
            content = LocalNostrAgentPayload.skillContent(packageJson, message, identity.displayName),
            fallbackText = LocalNostrAgentPayload.skillShareText(packageJson, message),
            pendingImportId = null,
        )
    }

    /**
     * Queries every relay with one filter, checks each returned event, and passes the valid events
     * addressed to this key to importEvent, which decides what gets stored. The loop itself runs
     * without the lock; each importEvent call takes it.
     */
    suspend fun fetchInbox(limit: Int): AgentInboxFetchResult {
        val identity = identity()
            ?: return AgentInboxFetchResult(false, "Create an Agent ID before refreshing messages.", 0, 0, 0, emptyList())
        // The relay set is the identity's relays plus those of every contact, with duplicates
        // removed by normalizeRelays.
        val relays = relaysFor(identity, contacts())
        // Taken before any relay is queried and saved only after the loop. The next fetch
        // therefore measures freshness from the start of this one, so events created while this
        // fetch ran still count as fresh then.
        val fetchStartedAt = System.currentTimeMillis()
        // Zero means no earlier fetch. importEvent then stores every event as already read, so the
        // history loaded by a first fetch does not show as unread.
        val previousFetchStartedAt = prefs.getLong(KEY_LAST_FETCH_STARTED_AT, 0L)
        // Asks for kinds 1, 31337 and 31338 tagged with this public key under "#p", with at most
        // limit events per relay. publishToContact sends kind 1 with a p tag, so a peer's sends
        // match this filter.
        val filter = JSONObject()
            .put("kinds", JSONArray(listOf(1, 31337, 31338)))
            .put("#p", JSONArray(listOf(identity.publicKey)))
            .put("limit", limit)
        // scanned counts every event each relay returned, including duplicates across relays and
        // events rejected later. Example: two relays returning the same 3 events give scanned 6
        // and at most 3 imported, because importEvent skips event ids it already stored.
        var scanned = 0
        var imported = 0
        // An insertion-ordered set, so each sender appears once, in the order its first stored
        // event arrived.
        val senders = linkedSetOf<String>()
        relays.forEach { relay ->
            val result = relayClient.fetch(relay, listOf(filter))
            scanned += result.events.size
            result.events.forEach { event ->
                if (!event.hasValidSignature() || !event.targets(identity.publicKey)) return@forEach
                if (importEvent(event, relay, previousFetchStartedAt)) {
                    imported++
                    senders += event.pubkey
                }
            }
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // later reads in this process see the new start time.
        prefs.edit().putLong(KEY_LAST_FETCH_STARTED_AT, fetchStartedAt).apply()
        // Each stored skill share is also stored as a message, so shares are counted in
        // newMessageCount.
        return AgentInboxFetchResult(
            success = true,
            message = "Received $scanned events, imported $imported trusted updates.",
            newMessageCount = imported,
            updatedMessageCount = 0,
            newImportCount = 0,
            updatedConversationIds = senders.toList(),
        )
    }

    /**
     * Lists non-outgoing messages newest first by sender time, falling back to local createdAt and
     * then 0, capped at limit; take throws on a negative limit. eventId falls back to the local
     * message id when none was stored. ok is false only for messages whose status is failed.
     */
    fun inbox(limit: Int): NostrInboxResult {
        val rows = messages()
            .filter { it.direction != "outgoing" }
            .sortedByDescending { it.remoteCreatedAt ?: it.createdAt ?: 0L }
            .take(limit)
            .map { message ->
                NostrInboxMessage(
                    eventId = message.eventId ?: message.id,
                    fromPubkey = message.pubkey.orEmpty(),
                    fromNpub = message.npub.orEmpty(),
                    fromLabel = message.label,
                    trustedContact = true,
                    createdAt = message.createdAt,
                    text = message.text,
                    pendingImportId = message.pendingImportId,
                    ok = message.status != "failed",
                    error = message.error,
                )
            }
        return NostrInboxResult(true, "App-local inbox loaded.", rows)
    }

    /**
     * When conversation is true and the target is found, every message matching the target's
     * agentId in its agentId, pubkey or npub field is marked. Otherwise only the message with that
     * id is marked. Status changes from received to read, while other statuses such as sent or
     * failed stay as they are. The list is saved and success is reported even when no id matched.
     */
    fun markRead(messageId: String, conversation: Boolean): RuntimeCommandResult = synchronized(lock) {
        val messages = messages()
        val target = messages.firstOrNull { it.id == messageId }
        val next = messages.map { message ->
            val shouldRead = if (conversation && target != null) {
                message.matches(target.agentId)
            } else {
                message.id == messageId
            }
            if (shouldRead) {
                message.copy(
                    status = if (message.status == "received") "read" else message.status,
                    read = true,
                )
            } else {
                message
            }
        }
        saveMessages(next)
        RuntimeCommandResult(true, "Message marked read.")
    }

    /**
     * Hides the chat's messages up to now: the relays still hold them, so the next fetch skips
     * that contact's events from before this moment.
     */
    fun clearConversation(agentId: String): RuntimeCommandResult = synchronized(lock) {
        // Removes local messages that match the argument in agentId, pubkey or npub.
        saveMessages(messages().filterNot { it.matches(agentId) })
        // With no matching contact, the raw argument becomes the key. It is lowercased to match
        // importEvent, which looks up the clear time with the contact's lowercased pubkey.
        val pubkey = contacts().firstOrNull { it.matches(agentId) }?.pubkey ?: agentId
        prefs.edit().putLong(KEY_CLEARED_AT_PREFIX + pubkey.lowercase(), System.currentTimeMillis()).apply()
        RuntimeCommandResult(true, "Conversation cleared.")
    }

    /**
     * Returns the stored records. importEvent prepends new records, so the newest import comes
     * first.
     */
    fun listImports(): List<SkillImportRecord> = imports()

    /**
     * acceptedSkillId is stored only when given; null keeps any earlier value.
     */
    fun acceptImport(importId: String, acceptedSkillId: String? = null): RuntimeCommandResult =
        updateImport(importId, "accepted", "Skill import accepted.", acceptedSkillId)

    /**
     * Any acceptedSkillId already stored is kept.
     */
    fun rejectImport(importId: String): RuntimeCommandResult =
        updateImport(importId, "rejected", "Skill import rejected.")

    /**
     * Builds and signs one event, publishes it, and records an outgoing message whether or not any
     * relay accepted it. A failed send therefore stays in the conversation together with the
     * per-relay errors. Returns success when at least one relay accepted.
     */
    private suspend fun publishToContact(
        identity: LocalAgentIdentity,
        contact: NostrContact,
        eventKind: Int,
        content: String,
        fallbackText: String,
        pendingImportId: String?,
    ): RuntimeCommandResult {
        // Nostr created_at is in seconds, and the local record multiplies it back to milliseconds.
        // Example: a clock reading of 5,678,901 ms gives 5,678 s and a stored time of 5,678,000
        // ms.
        val createdAt = System.currentTimeMillis() / 1000L
        // The p tag addresses the contact and is what the "#p" filter in fetchInbox matches. The d
        // tag carries a random UUID, so two sends never share a d tag value.
        val tags = listOf(
            listOf("p", contact.pubkey),
            listOf("type", "dalravex.${if (eventKind == 31338) "skill_package" else "message"}"),
            listOf("d", "dalravex-$eventKind-${UUID.randomUUID()}"),
            listOf("t", "dalravex"),
            listOf("client", "DalraVex Android"),
        )
        // The event itself is always published as kind 1; eventKind only shapes the tags and envelope type.
        val eventId = LocalNostrEventHash.eventId(identity.publicKey, createdAt, 1, tags, content)
        // Signs with the stored private key. A null signature returns before anything is published
        // or recorded.
        val signature = LocalNostrKeyPair.sign(eventId, identity.privateKey)
            ?: return RuntimeCommandResult(false, "Could not sign Nostr event.")
        val event = LocalNostrEvent(eventId, identity.publicKey, createdAt, 1, tags, content, signature)
        // Runs the same signature check that fetchInbox applies to incoming events, before any
        // relay receives this one.
        if (!event.hasValidSignature()) {
            return RuntimeCommandResult(false, "Generated Nostr event failed local validation.")
        }
        // Adds only this contact's relays to the identity's, whereas fetchInbox uses the relays of
        // every contact.
        val relays = relaysFor(identity, listOf(contact))
        // map publishes to the relays one after another, in list order.
        val results = relays.map { relayClient.publish(it, event) }
        val accepted = results.any { it.accepted }
        val now = System.currentTimeMillis()
        // The id is built from the current millisecond, and appendMessage replaces any stored
        // message with the same id.
        val message = AgentConversationMessage(
            id = "local-out-$now",
            agentId = contact.npub,
            pubkey = contact.pubkey,
            npub = contact.npub,
            label = contact.label,
            direction = "outgoing",
            text = fallbackText,
            createdAt = createdAt * 1000L,
            remoteCreatedAt = createdAt * 1000L,
            updatedAt = now,
            status = if (accepted) "sent" else "failed",
            read = true,
            eventId = eventId,
            pendingImportId = pendingImportId,
            envelopeType = if (eventKind == 31338) "skill_package" else "message",
            error = if (accepted) null else results.joinToString("; ") { "${it.relayUrl}: ${it.message}" },
        )
        // Stored even on failure. A failed record has status failed and the joined relay errors.
        appendMessage(message)
        // Example: three relays with one acceptance give "Message sent through 1 relay."; two
        // acceptances give "2 relays".
        return RuntimeCommandResult(
            accepted,
            if (accepted) {
                "Message sent through ${results.count { it.accepted }} relay${if (results.count { it.accepted } == 1) "" else "s"}."
            } else {
                results.joinToString("; ") { "${it.relayUrl}: ${it.message}" }.ifBlank { "No relay accepted the message." }
            },
        )
    }

    /**
     * Stores one verified incoming event as a message and, for skill shares, also as a pending
     * import. Returns true only when something new was stored. It skips, in order: an event id
     * already present in messages or imports; a sender that is not a trusted contact (pubkey
     * compared ignoring case); content that textFrom cannot read; and an event older than the
     * contact's clear time.
     */
    private fun importEvent(event: LocalNostrEvent, relay: String, previousFetchStartedAt: Long): Boolean = synchronized(lock) {
        if (messages().any { it.eventId == event.id }) return false
        if (imports().any { it.source.eventId == event.id }) return false
        val contact = contacts().firstOrNull { it.pubkey.equals(event.pubkey, ignoreCase = true) && it.trusted }
            ?: return false
        val text = LocalNostrAgentPayload.textFrom(event.content) ?: return false
        val importedAt = System.currentTimeMillis()
        // Event time is in seconds. Converting it to milliseconds makes it comparable with the
        // stored clear and fetch times.
        val remoteTime = event.createdAt * 1000L
        // When no clear time is stored, the lookup reads 0 and lets every event through.
        if (remoteTime < prefs.getLong(KEY_CLEARED_AT_PREFIX + contact.pubkey.lowercase(), 0L)) return false
        // Only events newer than the previous fetch (minus clock skew) stay unread; older ones are backfill.
        val freshSincePreviousFetch = previousFetchStartedAt > 0L && remoteTime >= previousFetchStartedAt - HISTORICAL_BACKFILL_SKEW_MS
        var pendingImportId: String? = null
        // If the package cannot be extracted, the share is still stored as a plain message, with
        // no pending import and envelope type message.
        if (LocalNostrAgentPayload.isSkillShare(event.content)) {
            val record = skillImportFromEvent(event, contact, relay, importedAt)
            if (record != null) {
                // Prepended so the newest import comes first. saveImports keeps only the first
                // MAX_IMPORTS.
                saveImports(listOf(record) + imports())
                pendingImportId = record.importId
            }
        }
        // The message id is derived from the event id, so storing the same event again replaces
        // rather than duplicates it. createdAt is the local import time, while remoteCreatedAt
        // keeps the sender's time.
        appendMessage(
            AgentConversationMessage(
                id = "local-in-${event.id}",
                agentId = contact.npub,
                pubkey = contact.pubkey,
                npub = contact.npub,
                label = contact.label,
                direction = "incoming",
                text = text,
                createdAt = importedAt,
                remoteCreatedAt = remoteTime,
                updatedAt = importedAt,
                status = if (freshSincePreviousFetch) "received" else "read",
                read = !freshSincePreviousFetch,
                eventId = event.id,
                pendingImportId = pendingImportId,
                envelopeType = if (pendingImportId != null) "skill_package" else "message",
                error = null,
            )
        )
        return true
    }

    /**
     * Returns null only when skillPackage yields no envelope. Missing source, content or overview
     * objects become empty, and fields fall back: name to "Shared skill", status to draft, source
     * to shared, packageId to "local-" plus the event id. primaryUse is taken from content, then
     * content.overview, then the source description. The whole envelope is kept as packageJson.
     */
    private fun skillImportFromEvent(event: LocalNostrEvent, contact: NostrContact, relay: String, importedAt: Long): SkillImportRecord? {
        val envelope = LocalNostrAgentPayload.skillPackage(event.content) ?: return null
        val source = envelope.optJSONObject("source") ?: JSONObject()
        val content = envelope.optJSONObject("content") ?: JSONObject()
        val overview = content.optJSONObject("overview") ?: JSONObject()
        val sourceName = source.optString("name").ifBlank { "Shared skill" }
        val sourceDescription = source.optString("description")
        // The importId is derived from the event id, so the duplicate check in importEvent also
        // finds it through source.eventId.
        return SkillImportRecord(
            importId = "local-import-${event.id}",
            status = "pending",
            createdAt = importedAt,
            updatedAt = importedAt,
            source = SkillImportSource(
                transport = "nostr",
                senderPubkey = contact.pubkey,
                eventId = event.id,
            ),
            packageInfo = SkillSharePackageInfo(
                packageId = envelope.optString("packageId").ifBlank { "local-${event.id}" },
                sourceSkillId = source.optString("skillId").ifBlank { null },
                name = sourceName,
                description = sourceDescription,
                source = source.optString("source").ifBlank { "shared" },
                scope = source.optString("scope"),
                status = source.optString("status").ifBlank { "draft" },
                risk = source.optString("risk"),
                appPackage = source.optString("appPackage").ifBlank { null },
                primaryUse = content.optString("primaryUse").ifBlank { overview.optString("primaryUse") }.ifBlank { sourceDescription },
            ),
            packageJson = envelope.toString(),
            acceptedSkillId = null,
        )
    }

    /**
     * Sets the status on every record with this importId and refreshes its updatedAt. The list is
     * saved even when nothing matched, and the result then reports failure.
     */
    private fun updateImport(importId: String, status: String, message: String, acceptedSkillId: String? = null): RuntimeCommandResult = synchronized(lock) {
        var updated = false
        val next = imports().map { record ->
            if (record.importId == importId) {
                updated = true
                record.copy(
                    status = status,
                    updatedAt = System.currentTimeMillis(),
                    acceptedSkillId = acceptedSkillId ?: record.acceptedSkillId,
                )
            } else {
                record
            }
        }
        saveImports(next)
        RuntimeCommandResult(updated, if (updated) message else "Import was not found.")
    }

    /**
     * Builds one entry per contact from the migrated message list, so historical unread counts are
     * already cleared. latest is chosen by createdAt, which for incoming messages is the local
     * import time, not the sender's time. hasPendingSkillImport reads the import list again for
     * each contact. Results are sorted newest first by last message time, or by the update time
     * when there is no message.
     */
    private fun conversations(): List<AgentConversation> {
        val contacts = contacts()
        val messages = messagesWithHistoricalUnreadMigration()
        return contacts.map { contact ->
            val matching = messages.filter { it.matches(contact.pubkey) || it.matches(contact.npub) }
            val latest = matching.maxByOrNull { it.createdAt ?: 0L }
            AgentConversation(
                agentId = contact.npub,
                pubkey = contact.pubkey,
                npub = contact.npub,
                label = contact.label,
                trusted = contact.trusted,
                lastMessage = latest?.text.orEmpty(),
                lastMessageAt = latest?.createdAt,
                unreadCount = matching.count { it.direction != "outgoing" && !it.read },
                messageCount = matching.size,
                hasPendingSkillImport = imports().any { it.status == "pending" && it.source.senderPubkey == contact.pubkey },
                status = "ok",
                updatedAt = latest?.updatedAt ?: contact.updatedAt,
            )
        }.sortedByDescending { it.lastMessageAt ?: it.updatedAt ?: 0L }
    }

    private fun ensureConversation(contact: NostrContact) {
        if (messages().any { it.matches(contact.pubkey) || it.matches(contact.npub) }) return
    }

    /**
     * Replaces any message with the same id, then sorts newest first by sender time (falling back
     * to local time) and keeps MAX_MESSAGES. Once 1000 messages are stored, the oldest by that
     * order is dropped, even when it is the new one.
     */
    private fun appendMessage(message: AgentConversationMessage) {
        val next = (messages().filterNot { it.id == message.id } + message)
            .sortedByDescending { it.remoteCreatedAt ?: it.createdAt ?: 0L }
            .take(MAX_MESSAGES)
        saveMessages(next)
    }

    /**
     * One-time pass, run from conversations(). After at least one fetch and before the flag is
     * set, incoming unread messages whose sender time is more than HISTORICAL_BACKFILL_SKEW_MS
     * before the last fetch start are marked read.
     */
    private fun messagesWithHistoricalUnreadMigration(): List<AgentConversationMessage> {
        val messages = messages()
        val previousFetchStartedAt = prefs.getLong(KEY_LAST_FETCH_STARTED_AT, 0L)
        // With no fetch recorded, the pass returns early without setting the flag, so it runs
        // after the first fetch instead.
        if (previousFetchStartedAt <= 0L || prefs.getBoolean(KEY_BACKFILL_UNREAD_MIGRATED, false)) {
            return messages
        }
        // Example: a last fetch start of 10,000,000 ms gives a threshold of 9,880,000. An unread
        // incoming message with sender time 9,000,000 becomes read.
        val threshold = previousFetchStartedAt - HISTORICAL_BACKFILL_SKEW_MS
        var changed = false
        val next = messages.map { message ->
            val remoteCreatedAt = message.remoteCreatedAt
            if (remoteCreatedAt != null && message.direction != "outgoing" && !message.read && remoteCreatedAt < threshold) {
                changed = true
                message.copy(
                    status = if (message.status == "received") "read" else message.status,
                    read = true,
                )
            } else {
                message
            }
        }
        // Set even when nothing changed, so the pass does not run again.
        prefs.edit().putBoolean(KEY_BACKFILL_UNREAD_MIGRATED, true).apply()
        if (changed) saveMessages(next)
        return next
    }

    /**
     * Compares the key exactly with each stored npub and pubkey, then compares its normalized
     * form. That is the same normalization saveContact uses to produce pubkey, so an npub argument
     * finds a contact stored by hex key.
     */
    private fun contactFor(key: String): NostrContact? {
        val normalized = LocalNostrKey.normalizePublicKey(key)
        return contacts().firstOrNull {
            it.npub == key || it.pubkey == key || (normalized != null && it.pubkey == normalized)
        }
    }

    private fun relaysFor(identity: LocalAgentIdentity, contacts: List<NostrContact>): List<String> =
        normalizeRelays(identity.relays + contacts.flatMap { it.relays })

    /**
     * Trims each entry, keeps those isRelayUrl accepts, and drops exact duplicates while keeping
     * first order. DEFAULT_RELAYS replaces an empty result, so callers never receive an empty
     * list. Example: two entries that trim to the same URL become one.
     */
    private fun normalizeRelays(relays: List<String>): List<String> =
        relays
            .map { it.trim() }
            .filter { it.isRelayUrl() }
            .distinct()
            .ifEmpty { DEFAULT_RELAYS }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. A missing display name or
     * relay list gets its default. A missing timestamp is filled with the current time on each
     * read until setupIdentity saves one. Stored relays are not normalized again here.
     */
    private fun identity(): LocalAgentIdentity? {
        val raw = prefs.getString(KEY_IDENTITY, "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            LocalAgentIdentity(
                privateKey = json.optString("privateKey"),
                publicKey = json.optString("publicKey"),
                displayName = json.optString("displayName").ifBlank { "This Device" },
                relays = json.optJSONArray("relays").toStringList().ifEmpty { DEFAULT_RELAYS },
                createdAt = json.optLong("createdAt").takeIf { it > 0 } ?: System.currentTimeMillis(),
                updatedAt = json.optLong("updatedAt").takeIf { it > 0 } ?: System.currentTimeMillis(),
            )
        }.getOrNull()
    }

    /**
     * Writes the whole identity as one JSON string, including the private key, which identity()
     * reads back. apply persists it asynchronously.
     */
    private fun saveIdentity(identity: LocalAgentIdentity) {
        prefs.edit().putString(
            KEY_IDENTITY,
            JSONObject()
                .put("privateKey", identity.privateKey)
                .put("publicKey", identity.publicKey)
                .put("displayName", identity.displayName)
                .put("relays", JSONArray(identity.relays))
                .put("createdAt", identity.createdAt)
                .put("updatedAt", identity.updatedAt)
                .toString(),
        ).apply()
    }

    /**
     * Drops entries that are not objects or lack a pubkey. A parse failure returns an empty list,
     * and the next saveContacts then overwrites the stored string. trusted defaults to true.
     * Timestamps stored as 0 come back as null, mirroring saveContacts, which writes null as 0.
     */
    private fun contacts(): List<NostrContact> {
        val raw = prefs.getString(KEY_CONTACTS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                val pubkey = json.optString("pubkey")
                if (pubkey.isBlank()) return@mapNotNull null
                NostrContact(
                    id = json.optString("id").ifBlank { "local-contact-$index" },
                    pubkey = pubkey,
                    npub = json.optString("npub").ifBlank { LocalNostrKey.npub(pubkey) },
                    label = json.optString("label").ifBlank { "Nostr ${LocalNostrKey.short(pubkey)}" },
                    relays = normalizeRelays(json.optJSONArray("relays").toStringList()),
                    trusted = json.optBoolean("trusted", true),
                    createdAt = json.optLong("createdAt").takeIf { it > 0 },
                    updatedAt = json.optLong("updatedAt").takeIf { it > 0 },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the first entry for each exact pubkey and at most MAX_CONTACTS entries in the given
     * order, then replaces the stored array.
     */
    private fun saveContacts(contacts: List<NostrContact>) {
        val array = JSONArray()
        contacts.distinctBy { it.pubkey }.take(MAX_CONTACTS).forEach { contact ->
            array.put(
                JSONObject()
                    .put("id", contact.id)
                    .put("pubkey", contact.pubkey)
                    .put("npub", contact.npub)
                    .put("label", contact.label)
                    .put("relays", JSONArray(contact.relays))
                    .put("trusted", contact.trusted)
                    .put("createdAt", contact.createdAt ?: 0L)
                    .put("updatedAt", contact.updatedAt ?: 0L),
            )
        }
        prefs.edit().putString(KEY_CONTACTS, array.toString()).apply()
    }

    /**
     * Reverses saveMessages: empty strings come back as null, 0 timestamps as null, a missing
     * direction as incoming, a missing status as received, and a missing read flag as false. Any
     * parse error yields an empty list.
     */
    private fun messages(): List<AgentConversationMessage> {
        val raw = prefs.getString(KEY_MESSAGES, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                AgentConversationMessage(
                    id = json.optString("id"),
                    agentId = json.optString("agentId"),
                    pubkey = json.optString("pubkey").ifBlank { null },
                    npub = json.optString("npub").ifBlank { null },
                    label = json.optString("label").ifBlank { null },
                    direction = json.optString("direction").ifBlank { "incoming" },
                    text = json.optString("text"),
                    createdAt = json.optLong("createdAt").takeIf { it > 0 },
                    remoteCreatedAt = json.optLong("remoteCreatedAt").takeIf { it > 0 },
                    updatedAt = json.optLong("updatedAt").takeIf { it > 0 },
                    status = json.optString("status").ifBlank { "received" },
                    read = json.optBoolean("read", false),
                    eventId = json.optString("eventId").ifBlank { null },
                    pendingImportId = json.optString("pendingImportId").ifBlank { null },
                    envelopeType = json.optString("envelopeType").ifBlank { null },
                    error = json.optString("error").ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the first message for each id and caps the list at MAX_MESSAGES in the given order. In
     * this class only appendMessage passes a list longer than the stored one.
     */
    private fun saveMessages(messages: List<AgentConversationMessage>) {
        val array = JSONArray()
        messages.distinctBy { it.id }.take(MAX_MESSAGES).forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("agentId", message.agentId)
                    .put("pubkey", message.pubkey.orEmpty())
                    .put("npub", message.npub.orEmpty())
                    .put("label", message.label.orEmpty())
                    .put("direction", message.direction)
                    .put("text", message.text)
                    .put("createdAt", message.createdAt ?: 0L)
                    .put("remoteCreatedAt", message.remoteCreatedAt ?: 0L)
                    .put("updatedAt", message.updatedAt ?: 0L)
                    .put("status", message.status)
                    .put("read", message.read)
                    .put("eventId", message.eventId.orEmpty())
                    .put("pendingImportId", message.pendingImportId.orEmpty())
                    .put("envelopeType", message.envelopeType.orEmpty())
                    .put("error", message.error.orEmpty()),
            )
        }
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply()
    }

    /**
     * Missing source or package sub-objects become empty. Their fields then fall back to status
     * pending, transport nostr and name "Shared skill". Any parse error yields an empty list.
     */
    private fun imports(): List<SkillImportRecord> {
        val raw = prefs.getString(KEY_IMPORTS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                val pkg = json.optJSONObject("package") ?: JSONObject()
                val source = json.optJSONObject("source") ?: JSONObject()
                SkillImportRecord(
                    importId = json.optString("importId"),
                    status = json.optString("status").ifBlank { "pending" },
                    createdAt = json.optLong("createdAt").takeIf { it > 0 },
                    updatedAt = json.optLong("updatedAt").takeIf { it > 0 },
                    source = SkillImportSource(
                        transport = source.optString("transport").ifBlank { "nostr" },
                        senderPubkey = source.optString("senderPubkey").ifBlank { null },
                        eventId = source.optString("eventId").ifBlank { null },
                    ),
                    packageInfo = SkillSharePackageInfo(
                        packageId = pkg.optString("packageId").ifBlank { null },
                        sourceSkillId = pkg.optString("sourceSkillId").ifBlank { null },
                        name = pkg.optString("name").ifBlank { "Shared skill" },
                        description = pkg.optString("description"),
                        source = pkg.optString("source"),
                        scope = pkg.optString("scope"),
                        status = pkg.optString("status"),
                        risk = pkg.optString("risk"),
                        appPackage = pkg.optString("appPackage").ifBlank { null },
                        primaryUse = pkg.optString("primaryUse"),
                    ),
                    packageJson = json.optString("packageJson"),
                    acceptedSkillId = json.optString("acceptedSkillId").ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The first record for each importId wins, and the list is capped at MAX_IMPORTS. Because
     * importEvent prepends, the oldest records are the ones cut.
     */
    private fun saveImports(imports: List<SkillImportRecord>) {
        val array = JSONArray()
        imports.distinctBy { it.importId }.take(MAX_IMPORTS).forEach { record ->
            array.put(
                JSONObject()
                    .put("importId", record.importId)
                    .put("status", record.status)
                    .put("createdAt", record.createdAt ?: 0L)
                    .put("updatedAt", record.updatedAt ?: 0L)
                    .put("packageJson", record.packageJson)
                    .put("acceptedSkillId", record.acceptedSkillId.orEmpty())
                    .put(
                        "source",
                        JSONObject()
                            .put("transport", record.source.transport)
                            .put("senderPubkey", record.source.senderPubkey.orEmpty())
                            .put("eventId", record.source.eventId.orEmpty()),
                    )
                    .put(
                        "package",
                        JSONObject()
                            .put("packageId", record.packageInfo.packageId.orEmpty())
                            .put("sourceSkillId", record.packageInfo.sourceSkillId.orEmpty())
                            .put("name", record.packageInfo.name)
                            .put("description", record.packageInfo.description)
                            .put("source", record.packageInfo.source)
                            .put("scope", record.packageInfo.scope)
                            .put("status", record.packageInfo.status)
                            .put("risk", record.packageInfo.risk)
                            .put("appPackage", record.packageInfo.appPackage.orEmpty())
                            .put("primaryUse", record.packageInfo.primaryUse),
                    ),
            )
        }
        prefs.edit().putString(KEY_IMPORTS, array.toString()).apply()
    }

    /**
     * A blank key never matches, so an empty argument cannot select messages whose agentId was
     * stored empty.
     */
    private fun AgentConversationMessage.matches(key: String): Boolean =
        key.isNotBlank() && (agentId == key || pubkey == key || npub == key)

    /**
     * Also matches the contact's id, which deleteContact relies on when its argument is not a
     * valid key.
     */
    private fun NostrContact.matches(key: String): Boolean =
        key.isNotBlank() && (pubkey == key || npub == key || id == key)

    /**
     * Holds keys as the hex strings from LocalNostrKeyPair. relays is never empty, whether built
     * in setupIdentity or read through identity().
     */
    private data class LocalAgentIdentity(
        val privateKey: String,
        val publicKey: String,
        val displayName: String,
        val relays: List<String>,
        val createdAt: Long,
        val updatedAt: Long,
    )

    private companion object {
        private const val KEY_IDENTITY = "identity"
        private const val KEY_CONTACTS = "contacts"
        private const val KEY_MESSAGES = "messages"
        private const val KEY_IMPORTS = "imports"
        // Start time in milliseconds of the last completed fetchInbox; 0 means no fetch has
        // completed.
        private const val KEY_LAST_FETCH_STARTED_AT = "last_fetch_started_at"
        // Followed by the lowercased contact pubkey. The value is the clear time in milliseconds.
        private const val KEY_CLEARED_AT_PREFIX = "conversation_cleared_at_"
        // Set once the historical unread pass in messagesWithHistoricalUnreadMigration has run.
        private const val KEY_BACKFILL_UNREAD_MIGRATED = "backfill_unread_migrated"
        // Removed in init; nothing in this class writes it.
        private const val KEY_LAST_PUBLISH_DEBUG = "last_publish_debug"
        // A two-minute margin when comparing sender event times with this device's fetch start
        // time.
        private const val HISTORICAL_BACKFILL_SKEW_MS = 120_000L
        // Each cap is applied by the matching save method, which keeps the first entries in the
        // order it was given.
        private const val MAX_CONTACTS = 500
        private const val MAX_MESSAGES = 1000
        private const val MAX_IMPORTS = 200
        // Used wherever a relay list would otherwise be empty.
        val DEFAULT_RELAYS = listOf(
            "wss://nos.lol",
            "wss://relay.damus.io",
            "wss://relay.primal.net",
        )
    }

    /**
     * Runs on every construction. Removing a key that is absent has no effect.
     */
    init {
        prefs.edit().remove(KEY_LAST_PUBLISH_DEBUG).apply()
    }
}
