package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray

// A run counts for a skill generation when it targets that skill and did not start before the generation was created.
private fun belongsToSkillGeneration(
    summary: SkillRunSummary,
    skillId: String,
    skillCreatedAt: Long?,
): Boolean {
    if (summary.skillId != skillId) return false
    // A skill without a creation time, or a run without a start time, cannot be dated against the
    // generation, so the run is kept rather than dropped.
    val generationStart = skillCreatedAt ?: return true
    val startedAt = summary.runtimeStartedAt ?: return true
    return startedAt >= generationStart
}

internal class LocalAppRuntimeClient(
    private val store: LocalRuntimeStore,
    private val skillRegistry: LocalSkillRegistry,
    private val skillRuns: MutableMap<String, SkillRunSummary> = mutableMapOf(),
    private val skillRunPrefs: SharedPreferences,
) : RuntimeClient {

    override suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary {
        val skill = getSkill(id)
        val text = skillRunInput(skill, inputs)
        val sessionId = "skill-${UUID.randomUUID()}"
        val submitted = submitIntent(
            text = text,
            agentText = skillRunAgentInput(skill, inputs),
            sessionId = sessionId,
            attachments = emptyList(),
        )
        // The start time is taken after submission returns. This is the time that
        // belongsToSkillGeneration compares with the skill's creation time.
        val createdAt = System.currentTimeMillis()
        val summary = SkillRunSummary(
            runId = submitted.runId ?: "skill-run-${UUID.randomUUID()}",
            skillId = skill.id,
            status = if (submitted.success) SkillRunStatus.Running else SkillRunStatus.Failed,
            sessionId = submitted.sessionId ?: sessionId,
            userText = submitted.userText ?: text,
            runtimeStartedAt = createdAt,
            runtimeCurrentStep = if (submitted.success) "Running in DalraVex runtime" else null,
            error = if (submitted.success) null else submitted.message,
            feedback = submitted.message,
            usedSkillFallback = false,
        )
        rememberSkillRun(summary)
        return summary
    }

    override suspend fun runFastPath(
        skillId: String,
        fastPathId: String,
        inputs: Map<String, String>,
    ): SkillRunSummary {
        val skill = getSkill(skillId)
        val fastPath = skill.fastPaths.firstOrNull { it.id == fastPathId }
        val text = fastPathRunInput(skill, fastPath, inputs)
        val sessionId = "fast-path-${UUID.randomUUID()}"
        val submitted = submitIntent(
            text = text,
            agentText = fastPathRunAgentInput(skill, fastPath, inputs),
            sessionId = sessionId,
            attachments = emptyList(),
        )
        val createdAt = System.currentTimeMillis()
        val summary = SkillRunSummary(
            runId = submitted.runId ?: "fast-path-run-${UUID.randomUUID()}",
            skillId = skill.id,
            status = if (submitted.success) SkillRunStatus.Running else SkillRunStatus.Failed,
            sessionId = submitted.sessionId ?: sessionId,
            userText = submitted.userText ?: text,
            runtimeStartedAt = createdAt,
            runtimeCurrentStep = if (submitted.success) "Running fast path replay" else null,
            error = if (submitted.success) null else submitted.message,
            feedback = submitted.message,
            usedSkillFallback = false,
        )
        rememberSkillRun(summary)
        return summary
    }

    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> =
        skillForHistory(id)?.let(::skillRunHistoryFor).orEmpty()

    override suspend fun getSkillRun(runId: String): SkillRunSummary {
        // The in-memory map is checked before the persisted index. Either hit is refreshed through
        // withStoreState before it is returned.
        val remembered = (skillRuns[runId] ?: loadSkillRunIndex().firstOrNull { it.runId == runId })
            ?.let(::withStoreState)
        if (remembered != null) return remembered

        val run = store.run(runId)
            ?: return SkillRunSummary(
                runId = runId,
                skillId = "unknown",
                status = SkillRunStatus.Failed,
                error = "Skill run was not found.",
            )

        return SkillRunSummary(
            runId = run.runId,
            skillId = "android-app-local-agent-core",
            status = when (run.state) {
                RuntimeRunState.Running -> SkillRunStatus.Running
                RuntimeRunState.Done -> SkillRunStatus.Completed
                RuntimeRunState.Failed -> SkillRunStatus.Failed
                // A run in an unknown state is reported as pending, not failed.
                RuntimeRunState.Unknown -> SkillRunStatus.Pending
            },
            runtimeStartedAt = run.startedAt,
            runtimeCompletedAt = run.updatedAt.takeIf { run.state != RuntimeRunState.Running },
            result = run.result,
            feedback = run.message,
            usedSkillFallback = usedSkillFallback(run),
            skillContextFingerprint = skillContextFingerprint(run),
        )
    }

    private fun SkillDetail.withRecentRuns(): SkillDetail = copy(
        recentRuns = skillRunHistoryFor(this),
    )

    private fun skillForHistory(id: String): SkillDetail? =
        skillRegistry.find(id) ?: localSkillDetails().firstOrNull { it.id == id }

    private fun skillRunHistoryFor(skill: SkillDetail): List<SkillRunSummary> {
        // distinctBy keeps the first occurrence, so an in-memory summary wins over the persisted
        // index, and both win over a run inferred from the store. The generation filter runs after
        // withStoreState, so it uses the merged fields.
        val remembered = (skillRuns.values + loadSkillRunIndex() + inferSkillRunsFromStore(skill))
            .distinctBy { it.runId }
            .map(::withStoreState)
            .filter { summary ->
                belongsToSkillGeneration(
                    summary = summary,
                    skillId = skill.id,
                    skillCreatedAt = skill.createdAt,
                )
            }
        // Runs with neither timestamp sort as 0 and end up last.
        return remembered.sortedByDescending { it.runtimeCompletedAt ?: it.runtimeStartedAt ?: 0L }
    }

    // Matches store runs whose texts start with the prompts built for this skill or its fast paths.
    private fun inferSkillRunsFromStore(skill: SkillDetail): List<SkillRunSummary> {
        val skillName = skill.name.trim()
        // With a blank name the prefixes would not name any skill, so no runs are inferred.
        if (skillName.isBlank()) return emptyList()
        val revisionPrefix = "Use the $skillName skill."
        val fastPathPrefix = "Run the $skillName fast path."
        return store.visibleRuns()
            .filter { run ->
                run.userText.startsWith(revisionPrefix) ||
                    run.prompt.startsWith(revisionPrefix) ||
                    run.agentText.orEmpty().startsWith(revisionPrefix) ||
                    run.userText.startsWith(fastPathPrefix) ||
                    run.prompt.startsWith(fastPathPrefix) ||
                    run.agentText.orEmpty().startsWith(fastPathPrefix)
            }
            .map { run -> run.toSkillRunSummary(skill.id) }
    }

    private fun rememberSkillRun(summary: SkillRunSummary) {
        // Runs with a blank id are neither cached nor persisted, because the index drops them
        // anyway.
        if (summary.runId.isBlank()) return
        skillRuns[summary.runId] = summary
        saveSkillRunIndex(summary)
    }

    // Persists the newest 120 distinct runs, newest first.
    private fun saveSkillRunIndex(summary: SkillRunSummary) {
        val existing = loadSkillRunIndex()
        // The new summary goes first so that distinctBy keeps it over any stored copy with the
        // same runId. Sorting before take(120) means the oldest entries are the ones dropped.
        val next = listOf(summary)
            .plus(existing)
            .filter { it.runId.isNotBlank() && it.skillId.isNotBlank() }
            .distinctBy { it.runId }
            .sortedByDescending { it.runtimeCompletedAt ?: it.runtimeStartedAt ?: 0L }
            .take(120)

        // apply updates the preferences in memory at once and writes to disk in the background.
        skillRunPrefs.edit()
            .putString("skill_runs", next.toSkillRunIndexJson().toString())
            .apply()
    }

    /**
     * Any read or parse failure is treated as an empty index. The next save then overwrites the
     * stored value with only the runs still known.
     */
    private fun loadSkillRunIndex(): List<SkillRunSummary> = runCatching {
        val raw = skillRunPrefs.getString("skill_runs", null) ?: ""
        if (raw.isBlank()) {
            emptyList()
        } else {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects, or that do not convert to a summary, are
                    // skipped without failing the whole list.
                    array.optJSONObject(index)?.toSkillRunIndexSummary()?.let(::add)
                }
            }
        }
    }.getOrDefault(emptyList())

    private companion object
}
