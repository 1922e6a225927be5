/*
 * Turns JSON bodies from the runtime's HTTP endpoints into the app's result and record types for
 * Nostr status and setup, contacts, inbox messages, agent conversations, inbox fetches, skill
 * shares and skill imports. Each public converter extends a nullable JSONObject or JSONArray. On a
 * null object body it returns a failed result with the caller's fallback message; otherwise it
 * combines the caller's success flag with the body's own flags. Nested arrays go to private
 * helpers that skip entries that are not objects and fill gaps with defaults. Most fields are read
 * under a camelCase key first and a snake_case key second, so either spelling is accepted.
 */
package ai.dalravex.companion.runtime.http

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
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillImportSource
import ai.dalravex.companion.runtime.SkillSharePackageInfo
import ai.dalravex.companion.runtime.SkillShareResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Nostr status result from the key fields, relay list and contact array; the message
 * comes from the body when present and from the caller's fallback otherwise.
 */
internal fun JSONObject?.toNostrStatusResult(success: Boolean, fallback: String): NostrStatusResult {
    // A missing body counts as a failure whatever success flag the caller passed.
    if (this == null) return NostrStatusResult(success = false, message = fallback)
    // Both spellings are accepted, and the camelCase key wins when both are present.
    val publicKey = optionalText("publicKey") ?: optionalText("public_key")
    // The body's "ok" key takes precedence over "success", and when neither is present the
    // caller's flag stands. Caller true with {"success":false} gives false, caller true with
    // neither key gives true, and caller false always gives false.
    return NostrStatusResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            configured = optBoolean("configured", false),
            publicKey = publicKey,
            npub = optionalText("npub"),
            relays = optJSONArray("relays").toStringList(),
            contacts = optJSONArray("contacts").toNostrContacts(),
            message = optionalText("message") ?: fallback
    )
}

/**
 * Works like the status converter, except that it also reads the nsec field and reads no contacts.
 */
internal fun JSONObject?.toNostrSetupResult(success: Boolean, fallback: String): NostrSetupResult {
    if (this == null) return NostrSetupResult(success = false, message = fallback)
    val publicKey = optionalText("publicKey") ?: optionalText("public_key")
    // Success follows the same rule as the status result: the caller's flag must be true, and then
    // ok, else success, else the caller's flag decides.
    return NostrSetupResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            configured = optBoolean("configured", false),
            publicKey = publicKey,
            npub = optionalText("npub"),
            nsec = optionalText("nsec"),
            relays = optJSONArray("relays").toStringList(),
            message = optionalText("message") ?: fallback
    )
}

/**
 * Reads contacts in array order; entries that are not JSON objects are dropped instead of ending
 * the loop.
 */
internal fun JSONArray?.toNostrContacts(): List<NostrContact> {
    if (this == null) return emptyList()
    val contacts = mutableListOf<NostrContact>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // The pubkey and npub default to empty strings so the label fallback below can test them
        // with ifBlank.
        val pubkey = item.optionalText("pubkey").orEmpty()
        val npub = item.optionalText("npub").orEmpty()
        // The fallback id is one-based, so the third slot becomes contact_3, unlike the zero-based
        // fallbacks for inbox messages and imports. The label falls back to the npub, then to the
        // first 12 characters of the pubkey, and is empty when both are blank. Contacts count as
        // trusted unless the body says false.
        contacts += NostrContact(
                id = item.optionalText("id") ?: "contact_${index + 1}",
                pubkey = pubkey,
                npub = npub,
                label = item.optionalText("label") ?: npub.ifBlank { pubkey.take(12) },
                relays = item.optJSONArray("relays").toStringList(),
                trusted = item.optBoolean("trusted", true),
                createdAt = item.optionalLong("createdAt") ?: item.optionalLong("created_at"),
                updatedAt = item.optionalLong("updatedAt") ?: item.optionalLong("updated_at")
        )
    }
    return contacts
}

/**
 * Wraps the Nostr inbox; a null body yields a failed result built from the fallback message alone.
 * Success uses the same ok/success rule as the status result.
 */
internal fun JSONObject?.toNostrInboxResult(success: Boolean, fallback: String): NostrInboxResult {
    if (this == null) return NostrInboxResult(false, fallback)
    return NostrInboxResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            message = optionalText("message") ?: fallback,
            messages = optJSONArray("messages").toNostrInboxMessages()
    )
}

private fun JSONArray?.toNostrInboxMessages(): List<NostrInboxMessage> {
    if (this == null) return emptyList()
    val messages = mutableListOf<NostrInboxMessage>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // The fallback event id uses the raw array index, which also counts skipped non-object
        // slots. Sender pubkey and npub become empty strings when neither spelling is present. The
        // text comes from "text", then from the envelope's message, else empty. A message counts
        // as ok unless the body says false, and as coming from a trusted contact only when the
        // body says so.
        messages += NostrInboxMessage(
                eventId = item.optionalText("eventId") ?: item.optionalText("event_id") ?: "event_$index",
                fromPubkey = item.optionalText("fromPubkey") ?: item.optionalText("from_pubkey").orEmpty(),
                fromNpub = item.optionalText("fromNpub") ?: item.optionalText("from_npub").orEmpty(),
                fromLabel = item.optionalText("fromLabel") ?: item.optionalText("from_label"),
                trustedContact = item.optBoolean("trustedContact", item.optBoolean("trusted_contact", false)),
                createdAt = item.optionalLong("createdAt") ?: item.optionalLong("created_at"),
                text = item.optionalText("text")
                        ?: item.optJSONObject("envelope")?.optionalText("message")
                        ?: "",
                pendingImportId = item.optionalText("pendingImportId") ?: item.optionalText("pending_import_id"),
                ok = item.optBoolean("ok", true),
                error = item.optionalText("error")
        )
    }
    return messages
}

/**
 * Wraps the conversation list with the same success and fallback-message rules as the other
 * converters.
 */
internal fun JSONObject?.toAgentConversationListResult(success: Boolean, fallback: String): AgentConversationListResult {
    if (this == null) return AgentConversationListResult(false, fallback)
    return AgentConversationListResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            message = optionalText("message") ?: fallback,
            conversations = optJSONArray("conversations").toAgentConversations()
    )
}

private fun JSONArray?.toAgentConversations(): List<AgentConversation> {
    if (this == null) return emptyList()
    val conversations = mutableListOf<AgentConversation>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // The agent id is the first present value among agentId, agent_id, npub and pubkey, in
        // that order.
        val agentId = item.optionalText("agentId")
                ?: item.optionalText("agent_id")
                ?: item.optionalText("npub")
                ?: item.optionalText("pubkey")
                ?: ""
        // Entries without a usable identifier are skipped, so every conversation returned has a
        // non-blank agentId.
        if (agentId.isBlank()) continue
        // Without a label, a long agent id is shortened by shortRuntimeAddress. Unlike contacts,
        // conversations default to untrusted, status defaults to "ok", and the unread and message
        // counts default to zero.
        conversations += AgentConversation(
            agentId = agentId,
            pubkey = item.optionalText("pubkey"),
            npub = item.optionalText("npub"),
            label = item.optionalText("label") ?: agentId.shortRuntimeAddress(),
            trusted = item.optBoolean("trusted", false),
            lastMessage = item.optionalText("lastMessage") ?: item.optionalText("last_message") ?: "",
            lastMessageAt = item.optionalLong("lastMessageAt") ?: item.optionalLong("last_message_at"),
            unreadCount = item.optInt("unreadCount", item.optInt("unread_count", 0)),
            messageCount = item.optInt("messageCount", item.optInt("message_count", 0)),
            hasPendingSkillImport = item.optBoolean(
                    "hasPendingSkillImport",
                    item.optBoolean("has_pending_skill_import", false)
            ),
            status = item.optionalText("status") ?: "ok",
            updatedAt = item.optionalLong("updatedAt") ?: item.optionalLong("updated_at")
        )
    }
    return conversations
}

/**
 * defaultAgentId fills in the result's agent id when the body names none, and also the agent id of
 * every message that names none. A null body still returns that id together with the fallback
 * message.
 */
internal fun JSONObject?.toAgentConversationMessagesResult(
    success: Boolean,
    fallback: String,
    defaultAgentId: String
): AgentConversationMessagesResult {
    if (this == null) {
        return AgentConversationMessagesResult(false, fallback, defaultAgentId)
    }
    return AgentConversationMessagesResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            message = optionalText("message") ?: fallback,
            agentId = optionalText("agentId") ?: optionalText("agent_id") ?: defaultAgentId,
            messages = optJSONArray("messages").toAgentConversationMessages(defaultAgentId)
    )
}

private fun JSONArray?.toAgentConversationMessages(defaultAgentId: String): List<AgentConversationMessage> {
    if (this == null) return emptyList()
    val messages = mutableListOf<AgentConversationMessage>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // Same lookup order as for conversations, but a message without any identifier takes
        // defaultAgentId instead of being skipped.
        val agentId = item.optionalText("agentId")
                ?: item.optionalText("agent_id")
                ?: item.optionalText("npub")
                ?: item.optionalText("pubkey")
                ?: defaultAgentId
        // The id prefers an explicit id, then the event id, then agent_message_ plus the array
        // index, while the eventId field itself stays null when absent. Unless the body says
        // otherwise, messages are incoming, received and unread.
        messages += AgentConversationMessage(
            id = item.optionalText("id")
                    ?: item.optionalText("eventId")
                    ?: item.optionalText("event_id")
                    ?: "agent_message_$index",
            agentId = agentId,
            pubkey = item.optionalText("pubkey"),
            npub = item.optionalText("npub"),
            label = item.optionalText("label"),
            direction = item.optionalText("direction") ?: "incoming",
            text = item.optionalText("text") ?: "",
            createdAt = item.optionalLong("createdAt") ?: item.optionalLong("created_at"),
            remoteCreatedAt = item.optionalLong("remoteCreatedAt") ?: item.optionalLong("remote_created_at"),
            updatedAt = item.optionalLong("updatedAt") ?: item.optionalLong("updated_at"),
            status = item.optionalText("status") ?: "received",
            read = item.optBoolean("read", false),
            eventId = item.optionalText("eventId") ?: item.optionalText("event_id"),
            pendingImportId = item.optionalText("pendingImportId") ?: item.optionalText("pending_import_id"),
            envelopeType = item.optionalText("envelopeType") ?: item.optionalText("envelope_type"),
            error = item.optionalText("error")
        )
    }
    return messages
}

/**
 * All three counts default to zero when the body omits them. The updated conversation ids are read
 * only under the camelCase key.
 */
internal fun JSONObject?.toAgentInboxFetchResult(success: Boolean, fallback: String): AgentInboxFetchResult {
    if (this == null) return AgentInboxFetchResult(false, fallback)
    return AgentInboxFetchResult(
            success = success && optBoolean("ok", optBoolean("success", success)),
            message = optionalText("message") ?: fallback,
            newMessageCount = optInt("newMessageCount", optInt("new_message_count", 0)),
            updatedMessageCount = optInt("updatedMessageCount", optInt("updated_message_count", 0)),
            newImportCount = optInt("newImportCount", optInt("new_import_count", 0)),
            updatedConversationIds = optJSONArray("updatedConversationIds").toStringList()
    )
}

/**
 * Unlike the other converters, success here is the caller's flag alone; the body's ok and success
 * keys are not read.
 */
internal fun JSONObject?.toSkillShareResult(success: Boolean, fallback: String): SkillShareResult {
    if (this == null) return SkillShareResult(false, fallback)
    // The package object is serialized with a two-space indent, or becomes an empty string when
    // absent. It is parsed twice to pull out its id and its name; the name falls back to Shared
    // skill when the package has no source name.
    return SkillShareResult(
            success = success,
            message = optionalText("message") ?: fallback,
            packageJson = optJSONObject("package")?.toString(2).orEmpty(),
            packageId = optJSONObject("package").toSkillSharePackageInfo().packageId,
            skillName = optJSONObject("package").toSkillSharePackageInfo().name,
            sizeBytes = optionalLong("sizeBytes") ?: optionalLong("size_bytes")
    )
}

/**
 * Reads import records in array order, skipping non-object entries. Status defaults to pending,
 * and the fallback id is import_ plus the zero-based index.
 */
internal fun JSONArray?.toSkillImports(): List<SkillImportRecord> {
    if (this == null) return emptyList()
    val imports = mutableListOf<SkillImportRecord>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // packageJson prefers the package object pretty-printed with a two-space indent, then a
        // packageJson text field, then package_json, then empty. packageInfo is parsed from the
        // same package object and takes default values when it is absent.
        imports += SkillImportRecord(
                importId = item.optionalText("importId") ?: item.optionalText("import_id") ?: "import_$index",
                status = item.optionalText("status") ?: "pending",
                createdAt = item.optionalLong("createdAt") ?: item.optionalLong("created_at"),
                updatedAt = item.optionalLong("updatedAt") ?: item.optionalLong("updated_at"),
                source = item.optJSONObject("source").toSkillImportSource(),
                packageInfo = item.optJSONObject("package").toSkillSharePackageInfo(),
                packageJson = item.optJSONObject("package")?.toString(2)
                        ?: item.optionalText("packageJson")
                        ?: item.optionalText("package_json").orEmpty(),
                acceptedSkillId = item.optionalText("acceptedSkillId") ?: item.optionalText("accepted_skill_id")
        )
    }
    return imports
}

/**
 * A missing source object yields a default SkillImportSource; otherwise transport defaults to
 * manual.
 */
private fun JSONObject?.toSkillImportSource(): SkillImportSource {
    if (this == null) return SkillImportSource()
    return SkillImportSource(
            transport = optionalText("transport") ?: "manual",
            senderPubkey = optionalText("senderPubkey") ?: optionalText("sender_pubkey"),
            eventId = optionalText("eventId") ?: optionalText("event_id")
    )
}

/**
 * Only packageId is read from the package's top level. The descriptive fields come from its nested
 * source object, and primaryUse comes from content.overview. A package without a source gets the
 * name Shared skill and empty strings for description, source, scope, status and risk.
 */
private fun JSONObject?.toSkillSharePackageInfo(): SkillSharePackageInfo {
    if (this == null) return SkillSharePackageInfo()
    val source = optJSONObject("source")
    val overview = optJSONObject("content")?.optJSONObject("overview")
    return SkillSharePackageInfo(
            packageId = optionalText("packageId") ?: optionalText("package_id"),
            sourceSkillId = source?.optionalText("skillId") ?: source?.optionalText("skill_id"),
            name = source?.optionalText("name") ?: "Shared skill",
            description = source?.optionalText("description") ?: "",
            source = source?.optionalText("source") ?: "",
            scope = source?.optionalText("scope") ?: "",
            status = source?.optionalText("status") ?: "",
            risk = source?.optionalText("risk") ?: "",
            appPackage = source?.optionalText("appPackage") ?: source?.optionalText("app_package"),
            senderPubkey = source?.optionalText("senderPubkey") ?: source?.optionalText("sender_pubkey"),
            primaryUse = overview?.optionalText("primaryUse") ?: overview?.optionalText("primary_use") ?: ""
    )
}

/**
 * Shortens an id for use as a label, keeping short ids whole.
 */
private fun String.shortRuntimeAddress(): String {
    // Ids of up to 22 characters are returned unchanged.
    if (length <= 22) return this
    // Longer ids keep their first 12 and last 6 characters around three dots, so a 30-character id
    // becomes 12 + 3 + 6 = 21 characters.
    return "${take(12)}...${takeLast(6)}"
}
