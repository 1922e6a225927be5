package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {
    // Skills known locally run locally; otherwise the remote runtime is tried
    // when connected, falling back to the local runtime on failure.
    override suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary {
        if (hasSkill(local, id)) return local.runSkill(id, inputs)
        if (!isRemoteConnected()) return local.runSkill(id, inputs)
        // Any remote failure reruns the skill on the local runtime with the same inputs.
        return runCatching { remote.runSkill(id, inputs) }
            .getOrElse { local.runSkill(id, inputs) }
    }

    override suspend fun runFastPath(skillId: String, fastPathId: String, inputs: Map<String, String>): SkillRunSummary {
        if (hasSkill(local, skillId)) return local.runFastPath(skillId, fastPathId, inputs)
        if (!isRemoteConnected()) return local.runFastPath(skillId, fastPathId, inputs)
        return runCatching { remote.runFastPath(skillId, fastPathId, inputs) }
            .getOrElse { local.runFastPath(skillId, fastPathId, inputs) }
    }

    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> {
        val localRuns = local.listSkillRuns(id)
        val remoteRuns = if (isRemoteConnected()) {
            // A failing remote listing is swallowed, leaving only local runs rather than failing
            // the whole call.
            try { remote.listSkillRuns(id) } catch (_: Throwable) { emptyList() }
        } else {
            emptyList()
        }
        // Local runs come first, so when both sides report the same runId, distinctBy keeps the
        // local entry.
        return (localRuns + remoteRuns)
            .distinctBy { it.runId }
            .sortedByDescending { it.runId }
    }
}
