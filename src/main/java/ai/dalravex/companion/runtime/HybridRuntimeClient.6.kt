package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Contact, inbox and agent-message calls, each sent to the remote client when it is connected and
// to the local client otherwise, with the local client as fallback when the remote call fails.
class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {

    override suspend fun saveNostrContact(
        pubkeyOrNpub: String,
        name: String,
        relays: List<String>,
        trusted: Boolean,
    ): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.saveNostrContact(pubkeyOrNpub, name, relays, trusted)
        }
        // Only a thrown exception falls back to the local client. A result the remote client
        // returns is passed on as is, even if it reports failure. The connection check runs once
        // before the call, so a drop during the call is caught here.
        return runCatching { remote.saveNostrContact(pubkeyOrNpub, name, relays, trusted) }
            .getOrElse { local.saveNostrContact(pubkeyOrNpub, name, relays, trusted) }
    }

    override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.deleteNostrContact(pubkeyOrNpub)
        }
        return runCatching { remote.deleteNostrContact(pubkeyOrNpub) }
            .getOrElse { local.deleteNostrContact(pubkeyOrNpub) }
    }

    /**
     * The same limit is passed on to the local fallback.
     */
    override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult {
        if (!isRemoteConnected()) {
            return local.fetchNostrInbox(limit)
        }
        return runCatching { remote.fetchNostrInbox(limit) }
            .getOrElse { local.fetchNostrInbox(limit) }
    }

    /**
     * A failed remote send is retried once through the local client.
     */
    override suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.sendAgentMessage(recipientPubkey, message)
        }
        return runCatching { remote.sendAgentMessage(recipientPubkey, message) }
            .getOrElse { local.sendAgentMessage(recipientPubkey, message) }
    }

}
