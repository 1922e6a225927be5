/*
 * Puts an app-local runtime and an optional remote shell runtime behind one RuntimeClient and
 * decides, call by call, which backend serves a request. Whether the remote side counts as
 * connected comes from a cached remote health check. A connected result is kept for 30 seconds and
 * any other result for 5 seconds, but checkHealth always refreshes the cache. Lifecycle and
 * session commands run locally and then on the remote side if it is connected, and their results
 * are merged. Listings join local and remote entries, with local entries winning on duplicate ids.
 * Nostr, agent, import and terminal calls prefer the remote side and retry locally when the remote
 * call throws.
 */
package ai.dalravex.companion.runtime

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {
    // Cached health of the optional shell backend and the time the cache expires.
    @Volatile
    private var remoteHealthCache: RuntimeHealth? = null

    /**
     * The expiry is epoch milliseconds from System.currentTimeMillis. Its starting value of 0
     * means the first remoteHealth call always queries the remote side.
     */
    @Volatile
    private var remoteHealthExpiresAt: Long = 0L

    /**
     * Bypasses the hybrid routing and hands out one backend directly. The when covers both scopes,
     * so a new scope value will not compile until it is mapped here.
     */
    fun clientFor(scope: RuntimeBackendScope): RuntimeClient =
        when (scope) {
            RuntimeBackendScope.AppLocal -> local
            RuntimeBackendScope.OpenClaw -> remote
        }

    override suspend fun checkHealth(): RuntimeHealth {
        val localHealth = local.checkHealth()
        // This calls refreshRemoteHealth rather than remoteHealth, so every health check queries
        // the remote side and restarts its cache lifetime. The value is null when that query
        // threw.
        val remoteHealth = refreshRemoteHealth()
        // Online only for a Connected status. A null health, meaning the query threw, and any
        // other status both give Degraded with "Not connected". The smart cast on
        // remoteHealth.message holds because the Connected test proves it is non-null.
        val remoteCheck = RuntimeHealthCheck(
            id = "optional_openclaw_backend",
            label = "Shell Runtime",
            state = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
            detail = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) remoteHealth.message else "Not connected",
        )
        // This capability is always appended. setupAction is null only when the remote side is
        // connected, so the UI gets a setup hint in every other case.
        val optionalCapability = RuntimeCapability(
            id = "remote_openclaw",
            label = "Shell Runtime",
            state = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) RuntimeCapabilityState.Available else RuntimeCapabilityState.NeedsSetup,
            detail = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) remoteHealth.message else "Optional shell runtime not connected",
            setupAction = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) null else "Set up Termux/OpenClaw",
        )
        // Status and other fields come from the local health; only the message changes. Local
        // checks come first, so dedupeChecks keeps a local check over remoteCheck if the ids
        // clash. Capabilities are ordered local, then remote, then optional, and
        // dedupeCapabilities keeps the first per id unless it is Unknown.
        return localHealth.copy(
            message = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) {
                "Runtime is ready. Optional Shell Runtime is connected."
            } else {
                localHealth.message
            },
            checks = (localHealth.checks + remoteCheck).dedupeChecks(),
            capabilities = (localHealth.capabilities + remoteHealth?.capabilities.orEmpty() + optionalCapability)
                .dedupeCapabilities(),
        )
    }

    /**
     * The local call runs first and the remote call only when connected. If the local start
     * succeeded but the remote one threw or failed, the message still says the shell runtime "is
     * not connected".
     */
    override suspend fun startRuntime(): RuntimeCommandResult =
        local.startRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.startRuntime() }, "started")

    override suspend fun restartRuntime(): RuntimeCommandResult =
        local.restartRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.restartRuntime() }, "restarted")

    override suspend fun stopRuntime(): RuntimeCommandResult =
        local.stopRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.stopRuntime() }, "stopped")

    override suspend fun getRuntimeLog(): RuntimeLogResult {
        val localLog = local.getRuntimeLog()
        // A remote log is requested only while connected, and any exception becomes null.
        val remoteLog = if (isRemoteConnected()) runCatching { remote.getRuntimeLog() }.getOrNull() else null
        // The local result is returned untouched unless the remote log is present, successful and
        // non-blank.
        if (remoteLog == null || !remoteLog.success || remoteLog.text.isBlank()) return localLog
        // Produces two headed sections. A blank local log is shown as a placeholder line, so the
        // remote section never stands alone.
        val text = buildString {
            appendLine("== Runtime ==")
            appendLine(localLog.text.ifBlank { "No runtime events yet." })
            appendLine()
            appendLine("== Optional Shell Runtime ==")
            append(remoteLog.text)
        }
        // size adds the character lengths of both texts, leaving out the section headers.
        // updatedAt keeps the newer timestamp, with null counting as 0, and is null only when
        // neither side has one (null and 1700 give 1700).
        return localLog.copy(
            message = "Runtime and optional Shell Runtime logs loaded.",
            text = text,
            exists = true,
            size = localLog.text.length.toLong() + remoteLog.text.length.toLong(),
            updatedAt = maxOf(localLog.updatedAt ?: 0L, remoteLog.updatedAt ?: 0L).takeIf { it > 0L },
        )
    }

    // Serves runs, sessions and skills from the local runtime and merges in the remote runtime's
    // data when it is connected.

    override suspend fun submitIntent(
        text: String,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult = local.submitIntent(text, sessionId, attachments)

    /**
     * Ids with the "local-" prefix never reach the remote side, even while it is connected.
     */
    override suspend fun getRunStatus(runId: String): RunStatusResult {
        if (runId.isLocalRunId()) {
            return local.getRunStatus(runId)
        }
        // A remote status is used only if it was fetched and reports success; otherwise ask the local runtime.
        val handledByRemote = if (isRemoteConnected()) {
            // A remote result with success false is discarded the same way as a thrown exception.
            runCatching { remote.getRunStatus(runId) }.getOrNull()?.takeIf { it.success }
        } else {
            null
        }
        if (handledByRemote != null) {
            return handledByRemote
        }
        // Reached for non-prefixed ids when the remote side is offline, threw or reported failure.
        return local.getRunStatus(runId)
    }

    override suspend fun listRuns(): List<RunStatusResult> {
        val localRuns = local.listRuns()
        val remoteRuns = if (isRemoteConnected()) {
            runCatching { remote.listRuns() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // distinctBy keeps the first occurrence, so a local run shadows a remote run with the same
        // runId before the recency sort.
        val mergedRuns = (localRuns + remoteRuns)
            .distinctBy { it.runId }
            .sortedWith(RunStatusRecencyComparator())
        return mergedRuns
    }

    /**
     * Both sides are attempted, local first. The merged result is a success if either side
     * succeeded.
     */
    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult {
        val localResult = local.archiveSession(sessionId)
        val remoteResult = remoteCommandIfConnected { remote.archiveSession(sessionId) }
        return mergeCommandResults(localResult, remoteResult, "Session archived.")
    }

    override suspend fun deleteSession(sessionId: String): RuntimeCommandResult {
        val localResult = local.deleteSession(sessionId)
        val remoteResult = remoteCommandIfConnected { remote.deleteSession(sessionId) }
        return mergeCommandResults(localResult, remoteResult, "Session deleted.")
    }

    override suspend fun listSkills(): List<SkillSummary> {
        val localSkills = local.listSkills()
        val remoteSkills = if (isRemoteConnected()) {
            runCatching { remote.listSkills() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // The local skill wins when both sides list the same id; list order is local then remote,
        // with no sorting.
        return (localSkills + remoteSkills).distinctBy { it.id }
    }

    // Serves skill routing, lookup and preview from the local client first and falls back
    // to the remote client when it is connected.

    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
        allowAutoFastPath: Boolean,
    ): SkillRouteResult {
        // Local routing always runs, even when the remote result ends up being merged in.
        val localResult = local.routeSkills(
            text = text,
            inputs = inputs,
            appPackage = appPackage,
            limit = limit,
            allowAutoFastPath = allowAutoFastPath,
        )
        val remoteAttempt = if (!isRemoteConnected()) {
            null
        } else {
            runCatching {
                remote.routeSkills(
                    text = text,
                    inputs = inputs,
                    appPackage = appPackage,
                    limit = limit,
                    allowAutoFastPath = allowAutoFastPath,
                )
            }.getOrNull()
        }
        // Only an ok remote result is merged. Past this line remoteAttempt is known to be
        // non-null.
        if (remoteAttempt?.ok != true) return localResult

        // Local suggestions win when both sides offer the same skill id.
        val merged = (localResult.suggestions + remoteAttempt.suggestions)
            .distinctBy { it.skillId }
            .sortedByDescending { it.score }
            .take(limit.coerceAtLeast(1))
        // The other fields come from the local result. Example: limit 3, with two local and four
        // remote suggestions, keeps the three highest scores; a limit of 0 still keeps one. The
        // sort is stable, so equal scores keep local-first order.
        return localResult.copy(suggestions = merged)
    }

    /**
     * hasSkill lists every local skill on each call. The remote side is asked only for ids unknown
     * locally, and a remote exception falls back to the local lookup.
     */
    override suspend fun getSkill(id: String): SkillDetail? =
        when {
            local.hasSkill(id) -> local.getSkill(id)
            !isRemoteConnected() -> local.getSkill(id)
            else -> runCatching { remote.getSkill(id) }.getOrElse { local.getSkill(id) }
        }

    /**
     * Uses the same local-first rule as getSkill, but for previews.
     */
    override suspend fun previewSkill(id: String, inputs: Map<String, String>): SkillPreviewPlan =
        when {
            local.hasSkill(id) -> local.previewSkill(id, inputs)
            !isRemoteConnected() -> local.previewSkill(id, inputs)
            else -> runCatching { remote.previewSkill(id, inputs) }.getOrElse { local.previewSkill(id, inputs) }
        }

    // Skills known locally run locally; otherwise the remote runtime is tried
    // when connected, falling back to the local runtime on failure.
    override suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary {
        if (local.hasSkill(id)) return local.runSkill(id, inputs)
        if (!isRemoteConnected()) return local.runSkill(id, inputs)
        return runCatching { remote.runSkill(id, inputs) }
            .getOrElse { local.runSkill(id, inputs) }
    }

    /**
     * Locality is decided by skillId alone. fastPathId is passed through unchanged to whichever
     * backend runs.
     */
    override suspend fun runFastPath(skillId: String, fastPathId: String, inputs: Map<String, String>): SkillRunSummary {
        if (local.hasSkill(skillId)) return local.runFastPath(skillId, fastPathId, inputs)
        if (!isRemoteConnected()) return local.runFastPath(skillId, fastPathId, inputs)
        return runCatching { remote.runFastPath(skillId, fastPathId, inputs) }
            .getOrElse { local.runFastPath(skillId, fastPathId, inputs) }
    }

    /**
     * A remote exception of any kind becomes an empty list.
     */
    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> {
        val localRuns = local.listSkillRuns(id)
        val remoteRuns = if (isRemoteConnected()) {
            try { remote.listSkillRuns(id) } catch (_: Throwable) { emptyList() }
        } else {
            emptyList()
        }
        // Local entries win on duplicate runId. The sort uses runId's own ordering descending, not
        // a timestamp.
        return (localRuns + remoteRuns)
            .distinctBy { it.runId }
            .sortedByDescending { it.runId }
    }

    // Runtime client that prefers the remote runtime while it is connected and falls back to the
    // local runtime when the remote one is unavailable or fails.

    override suspend fun getSkillRun(runId: String): SkillRunSummary? {
        // Unlike the other skill operations, this asks the remote side first, without checking
        // local skills.
        val remoteRun = if (isRemoteConnected()) runCatching { remote.getSkillRun(runId) }.getOrNull() else null
        val resolved = when {
            remoteRun == null -> null
            // A Failed remote run is discarded in favour of the local lookup, even if that lookup
            // returns null.
            remoteRun.status == SkillRunStatus.Failed -> null
            else -> remoteRun
        }
        if (resolved != null) return resolved
        return local.getSkillRun(runId)
    }

    /**
     * Status is read from the remote side while connected, and from the local side if that throws.
     */
    override suspend fun getNostrStatus(): NostrStatusResult {
        if (!isRemoteConnected()) return local.getNostrStatus()
        return runCatching { remote.getNostrStatus() }.getOrElse { local.getNostrStatus() }
    }

    /**
     * On a remote exception the same secretKey and relays are replayed against the local client.
     */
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

    // Contact, inbox and agent-message calls, each sent to the remote client when it is connected and
    // to the local client otherwise, with the local client as fallback when the remote call fails.

    override suspend fun listNostrContacts(): List<NostrContact> {
        if (!isRemoteConnected()) return local.listNostrContacts()
        return runCatching { remote.listNostrContacts() }.getOrElse { local.listNostrContacts() }
    }

    /**
     * On a remote exception the same four arguments are passed to the local client.
     */
    override suspend fun saveNostrContact(
        pubkeyOrNpub: String,
        label: String,
        relays: List<String>,
        trusted: Boolean,
    ): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.saveNostrContact(pubkeyOrNpub, label, relays, trusted)
        }
        return runCatching { remote.saveNostrContact(pubkeyOrNpub, label, relays, trusted) }
            .getOrElse { local.saveNostrContact(pubkeyOrNpub, label, relays, trusted) }
    }

    override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.deleteNostrContact(pubkeyOrNpub)
        }
        return runCatching { remote.deleteNostrContact(pubkeyOrNpub) }
            .getOrElse { local.deleteNostrContact(pubkeyOrNpub) }
    }

    override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult {
        if (!isRemoteConnected()) {
            return local.fetchNostrInbox(limit)
        }
        return runCatching { remote.fetchNostrInbox(limit) }
            .getOrElse { local.fetchNostrInbox(limit) }
    }

    override suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult {
        if (!isRemoteConnected()) {
            return local.sendAgentMessage(recipientPubkey, message)
        }
        return runCatching { remote.sendAgentMessage(recipientPubkey, message) }
            .getOrElse { local.sendAgentMessage(recipientPubkey, message) }
    }

    // Agent conversation, message and inbox calls go to the remote client when it is connected,
    // and to the local client otherwise or when the remote call fails.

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


    /**
     * The conversation flag is forwarded unchanged to whichever backend handles the call.
     */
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
        if (!isRemoteConnected()) {
            return local.shareSkill(id)
        }
        return runCatching { remote.shareSkill(id) }
            .getOrElse { local.shareSkill(id) }
    }

    /**
     * Unlike shareSkill, this does not check local.hasSkill, so a locally known skill still goes
     * to the remote side while it is connected.
     */
    override suspend fun shareSkillViaNostr(
        id: String,
        recipientPubkey: String,
        message: String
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

    // Skill import, terminal command and terminal session calls go to the remote client when it is
    // connected and fall back to the local client otherwise.

    /**
     * With no connection the local runtime's imports (those its inbox fetch stored) are listed;
     * when the remote call throws, the result is an empty list.
     */
    override suspend fun listSkillImports(): List<SkillImportRecord> =
        if (isRemoteConnected()) {
            runCatching { remote.listSkillImports() }.getOrDefault(emptyList())
        } else {
            local.listSkillImports()
        }

    /**
     * Unlike listSkillImports, a remote exception here retries locally with the same importId.
     */
    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult =
        if (isRemoteConnected()) runCatching { remote.acceptSkillImport(importId) }.getOrElse { local.acceptSkillImport(importId) } else local.acceptSkillImport(importId)

    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult =
        if (isRemoteConnected()) runCatching { remote.rejectSkillImport(importId) }.getOrElse { local.rejectSkillImport(importId) } else local.rejectSkillImport(importId)

    /**
     * While connected the command runs remotely; the local client runs it only when offline or
     * after a remote exception.
     */
    override suspend fun runTerminalCommand(command: String): TerminalCommandResult =
        if (isRemoteConnected()) runCatching { remote.runTerminalCommand(command) }.getOrElse { local.runTerminalCommand(command) } else local.runTerminalCommand(command)

    override suspend fun getTerminalSession(): TerminalSessionResult =
        if (isRemoteConnected()) runCatching { remote.getTerminalSession() }.getOrElse { local.getTerminalSession() } else local.getTerminalSession()

    // Routes calls to the remote runtime while it reports a connected health status,
    // falling back to the local runtime otherwise. The remote health check is cached.

    override suspend fun sendTerminalInput(text: String): TerminalSessionResult {
        // Input follows the same backend choice as the session itself, so it reaches the remote
        // session while connected.
        if (!isRemoteConnected()) return local.sendTerminalInput(text)
        return runCatching { remote.sendTerminalInput(text) }
            .getOrElse { local.sendTerminalInput(text) }
    }

    override suspend fun resetTerminalSession(): TerminalSessionResult =
        if (!isRemoteConnected()) local.resetTerminalSession()
        else runCatching { remote.resetTerminalSession() }
            .getOrElse { local.resetTerminalSession() }

    /**
     * Returns null both when offline and when the command threw. Callers treat null as having no
     * remote result.
     */
    private suspend fun remoteCommandIfConnected(
        command: suspend () -> RuntimeCommandResult,
    ): RuntimeCommandResult? {
        if (!isRemoteConnected()) return null
        return runCatching { command() }.getOrNull()
    }

    /**
     * Each call may trigger a remote health query once the cache has expired.
     */
    private suspend fun isRemoteConnected(): Boolean =
        remoteHealth()?.status == RuntimeConnectionStatus.Connected

    /**
     * Example: a refresh at t=1000 that reports Connected sets the expiry to 31000. A call at
     * 20000 returns the cache, and a call at 31000 refreshes. A null cache, left by a thrown
     * check, is never served, so that case re-queries on every call.
     */
    private suspend fun remoteHealth(): RuntimeHealth? {
        val now = System.currentTimeMillis()
        val cached = remoteHealthCache
        if (cached != null && now < remoteHealthExpiresAt) return cached
        return refreshRemoteHealth()
    }

    private suspend fun refreshRemoteHealth(): RuntimeHealth? {
        // A thrown health check becomes null and is cached as null.
        val health = runCatching { remote.checkHealth() }.getOrNull()
        val now = System.currentTimeMillis()
        remoteHealthCache = health
        // Example: Connected at now=5000 expires at 35000, while any other status at now=5000
        // expires at 10000.
        val ttlMs = if (health?.status == RuntimeConnectionStatus.Connected) 30_000L else 5_000L
        remoteHealthExpiresAt = now + ttlMs
        return health
    }

}

/**
 * Cost grows with the number of local skills, since each check lists them all and compares ids
 * exactly.
 */
private suspend fun LocalAppRuntimeClient.hasSkill(id: String): Boolean {
    return listSkills().any { it.id == id }
}

/**
 * A failed local result is returned as is, whatever the remote side did. Example: local success
 * with remote null gives "Runtime stopped. Optional Shell Runtime is not connected."
 */
private fun RuntimeCommandResult.mergeOptionalBackend(
    remote: RuntimeCommandResult?,
    verb: String,
): RuntimeCommandResult {
    if (!success) return this
    return if (remote?.success == true) {
        copy(message = "Runtime $verb. Optional Shell Runtime $verb.")
    } else {
        copy(message = "Runtime $verb. Optional Shell Runtime is not connected.")
    }
}

/**
 * Example: local fails and remote is null, so the local result is returned. Local fails and remote
 * also fails, so the remote failure is returned. Either success gives a new result with only
 * successMessage.
 */
private fun mergeCommandResults(
    local: RuntimeCommandResult,
    remote: RuntimeCommandResult?,
    successMessage: String,
): RuntimeCommandResult {
    return if (local.success || remote?.success == true) {
        RuntimeCommandResult(success = true, message = successMessage)
    } else {
        remote ?: local
    }
}

/**
 * Keeps the first check per id in the original order; later duplicates are dropped.
 */
private fun List<RuntimeHealthCheck>.dedupeChecks(): List<RuntimeHealthCheck> {
    return fold(emptyList()) { acc, item ->
        if (acc.any { it.id == item.id }) acc else acc + item
    }
}

// Keeps the first capability per id, unless a later one replaces an Unknown state with a known one.
private fun List<RuntimeCapability>.dedupeCapabilities(): List<RuntimeCapability> {
    // Example: [A Unknown, B, A Available] gives [A Available, B]. The replacement keeps A's first
    // position, and a later Unknown never replaces a known state.
    return fold(emptyList()) { acc, item ->
        val existing = acc.firstOrNull { it.id == item.id }
        when {
            existing == null -> acc + item
            existing.state == RuntimeCapabilityState.Unknown && item.state != RuntimeCapabilityState.Unknown -> {
                acc.map { if (it.id == item.id) item else it }
            }
            else -> acc
        }
    }
}

/**
 * The prefix test is case-sensitive, so "Local-1" counts as a remote id.
 */
private fun String.isLocalRunId(): Boolean = startsWith("local-")
