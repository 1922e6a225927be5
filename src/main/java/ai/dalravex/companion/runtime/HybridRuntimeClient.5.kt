package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Runtime client that prefers the remote runtime while it is connected and falls back to the
// local runtime when the remote one is unavailable or fails.
class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {

    override suspend fun getSkillRun(runId: String): SkillRunSummary? {
        // A remote exception is treated the same as a missing run.
        val remoteRun = if (isRemoteConnected()) runCatching { remote.getSkillRun(runId) }.getOrNull() else null
        val resolved = when {
            remoteRun == null -> null
            // A remote run with status Failed is discarded, so the local record, if one exists, is
            // returned in its place.
            remoteRun.status == SkillRunStatus.Failed -> null
            else -> remoteRun
        }
        if (resolved != null) return resolved
        return local.getSkillRun(runId)
    }

    override suspend fun getNostrStatus(): NostrStatusResult {
        if (!isRemoteConnected()) return local.getNostrStatus()
        // Any remote exception falls back to the local runtime, as in the two methods below.
        return runCatching { remote.getNostrStatus() }.getOrElse { local.getNostrStatus() }
    }

    override suspend fun setupNostrIdentity(secretKey: String?, relays: List<String>): NostrSetupResult {
        if (!isRemoteConnected()) return local.setupNostrIdentity(secretKey, relays)
        return runCatching { remote.setupNostrIdentity(secretKey, relays) }
            .getOrElse { local.setupNostrIdentity(secretKey, relays) }
    }

    override suspend fun exportNostrRecoveryKey(): NostrSetupResult {
        if (!isRemoteConnected()) return local.exportNostrRecoveryKey()
        return runCatching { remote.exportNostrRecoveryKey() }
            .getOrElse { local.exportNostrRecoveryKey() }
    }

    override suspend fun listNostrContacts(): List<NostrContact> {
        // Contacts never come from the local runtime; when disconnected or when the remote call
        // throws, the result is an empty list.
        if (!isRemoteConnected()) return emptyList()
        return runCatching { remote.listNostrContacts() }.getOrElse { emptyList() }
    }
}
