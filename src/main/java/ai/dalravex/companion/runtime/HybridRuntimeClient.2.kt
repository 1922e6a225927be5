package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Serves runs, sessions and skills from the local runtime and merges in the remote runtime's
// data when it is connected.
class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {
    /**
     * Intents are always submitted locally, even while the remote runtime is connected.
     */
    override suspend fun submitIntent(
        text: String,
        sessionId: String?,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult = local.submitIntent(text, sessionId, attachments)

    override suspend fun getRunStatus(runId: String): RunStatusResult {
        // Run ids recognised as local are never sent to the remote runtime.
        if (runId.isLocalRunId()) {
            return local.getRunStatus(runId)
        }
        // A remote status is used only if it was fetched and reports success; otherwise ask the local runtime.
        val handledByRemote = if (isRemoteConnected()) {
            runCatching { remote.getRunStatus(runId) }.getOrNull()?.takeIf { it.success }
        } else {
            null
        }
        if (handledByRemote != null) {
            return handledByRemote
        }
        return local.getRunStatus(runId)
    }

    override suspend fun listRuns(): List<RunStatusResult> {
        val localRuns = local.listRuns()
        val remoteRuns = if (isRemoteConnected()) {
            // A failing remote call yields no remote runs instead of failing the whole list.
            runCatching { remote.listRuns() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Local runs come first, so when both sides report the same runId, distinctBy keeps the
        // local entry; the merged list is newest first.
        val mergedRuns = (localRuns + remoteRuns)
            .distinctBy { it.runId }
            .sortedByDescending { parseInstant(newestTimestamp(it)) }
        return mergedRuns
    }

    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult {
        // The local command runs before any remote one.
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
        // Local skills are listed first, so a remote skill whose id already exists locally is
        // dropped.
        return (localSkills + remoteSkills).distinctBy { it.id }
    }

}
