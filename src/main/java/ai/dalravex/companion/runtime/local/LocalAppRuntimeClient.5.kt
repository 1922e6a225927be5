package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.IntentSubmitResult
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillExecutionRouteMode
import ai.dalravex.companion.runtime.SkillExecutionState
import ai.dalravex.companion.runtime.SkillPreviewPlan
import ai.dalravex.companion.runtime.SkillPreviewStep
import ai.dalravex.companion.runtime.SkillRecommendedAction
import ai.dalravex.companion.runtime.SkillRecommendedActionMode
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillRouteAutoRun
import ai.dalravex.companion.runtime.SkillRouteConfidence
import ai.dalravex.companion.runtime.SkillRouteResult
import ai.dalravex.companion.runtime.SkillRouteSuggestion
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.TaskInstructionDirective
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Runs tasks in-process on this device. Accepted runs are persisted in store and executed on
 * scope, so they outlive the submitIntent call that started them.
 */
class LocalAppRuntimeClient(
    private val store: LocalRuntimeStore,
    private val skillRegistry: LocalSkillRegistry,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : RuntimeClient {
    /**
     * Written by start/restart/stop and read by submitIntent, which may be on different threads.
     * Stopping only blocks new submissions; it does not cancel runs already launched on scope.
     */
    @Volatile
    private var running = true

    /**
     * Reads the experiment switches from store on every call, so toggling them takes effect
     * without restarting the runtime.
     */
    private fun isVisibleForExperimentSwitches(toolId: String): Boolean =
        isVisibleForExperimentSwitches(
            toolId = toolId,
            exposePlanTool = store.exposePlanTool(),
            exposeAdbDirectTools = store.exposeAdbDirectTools(),
            exposeAndroidIntentActions = store.exposeAndroidIntentActions(),
        )

    override suspend fun startRuntime(): RuntimeCommandResult {
        running = true
        store.appendLog("runtime started")
        return RuntimeCommandResult(true, "Runtime started.")
    }

    override suspend fun restartRuntime(): RuntimeCommandResult {
        // Restart only re-enables submissions; the coroutine scope and stored runs are left as
        // they are.
        running = true
        store.appendLog("runtime restarted")
        return RuntimeCommandResult(true, "Runtime restarted.")
    }

    override suspend fun stopRuntime(): RuntimeCommandResult {
        running = false
        store.appendLog("runtime paused")
        return RuntimeCommandResult(true, "Runtime paused.")
    }

    override suspend fun getRuntimeLog(): RuntimeLogResult {
        val log = store.logText()
        // An empty log still yields readable tail text, while hasLog stays false so callers can
        // tell the placeholder from real events.
        val text = log.ifBlank { "No runtime events yet." }
        return RuntimeLogResult(
            ok = true,
            summary = "Runtime log loaded.",
            tail = text,
            path = "SharedPreferences/local_app_runtime",
            hasLog = log.isNotBlank(),
            bytes = log.length.toLong(),
            truncated = false,
            updatedAtEpochMillis = System.currentTimeMillis(),
        )
    }

    override suspend fun submitIntent(
        text: String,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult {
        // Splits the raw text into the part shown to the user and an optional instruction part
        // meant for the agent.
        val directive = TaskInstructionDirective.split(text)
        return submitIntent(
            text = directive.displayText,
            agentText = directive.instructionText,
            sessionId = sessionId,
            attachments = attachments,
        )
    }

    private suspend fun submitIntent(
        text: String,
        agentText: String?,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult {
        val cleanText = text.trim()
        // The agent text is kept only when it adds something. A blank value, or one equal to the
        // trimmed display text, becomes null.
        val cleanAgentText = agentText?.trim()?.takeIf { it.isNotBlank() && it != cleanText }
        // The paused check comes before the empty-text check, so a paused runtime reports "paused"
        // even for blank input.
        if (!running) {
            return IntentSubmitResult(
                ok = false,
                summary = "Runtime is paused.",
                sessionId = sessionId,
                state = RuntimeRunState.Failed,
                outputText = cleanText,
                attachments = attachments,
            )
        }
        if (cleanText.isBlank()) {
            return IntentSubmitResult(
                ok = false,
                summary = "Task text is empty.",
                sessionId = sessionId,
                state = RuntimeRunState.Failed,
                attachments = attachments,
            )
        }

        val now = System.currentTimeMillis()
        val runId = "local-${UUID.randomUUID()}"
        // A blank session id starts a new session instead of failing.
        val resolvedSession = sessionId.ifBlank { "session-${UUID.randomUUID()}" }
        val run = LocalRuntimeRun(
            runId = runId,
            sessionId = resolvedSession,
            state = RuntimeRunState.Running,
            userInput = cleanText,
            outputText = "Working...",
            attachments = attachments,
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now,
            inputText = cleanText,
            agentInput = cleanAgentText,
            events = emptyList(),
        )
        // The run must be saved before launching so executeRun and getRunStatus can find it
        // immediately.
        store.saveRun(run)
        store.appendLog("intent accepted run=$runId session=$resolvedSession")
        // Fire-and-forget: the caller gets Running right away and must poll getRunStatus for the
        // outcome.
        scope.launch { executeRun(runId) }

        return IntentSubmitResult(
            ok = true,
            summary = "Task accepted on this Android device.",
            runId = runId,
            sessionId = resolvedSession,
            state = RuntimeRunState.Running,
            outputText = cleanText,
            attachments = attachments,
        )
    }

    /**
     * An unknown id yields ok=false with state Unknown rather than throwing.
     */
    override suspend fun getRunStatus(runId: String): RunStatusResult =
        store.run(runId)?.toRunStatusResult()
            ?: RunStatusResult(
                ok = false,
                runId = runId,
                state = RuntimeRunState.Unknown,
                summary = "Run was not found.",
            )

    override suspend fun listRuns(): List<RunStatusResult> =
        store.visibleRuns().map { it.toRunStatusResult() }

    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult {
        // Returns false when the session is already archived or missing. The attempt is logged
        // either way.
        val changed = store.archiveSession(sessionId)
        store.appendLog("archive session=$sessionId success=$changed")
        return RuntimeCommandResult(
            ok = changed,
            summary = if (changed) "Session archived." else "Session was already archived or not found.",
        )
    }

    override suspend fun deleteSession(sessionId: String): RuntimeCommandResult {
        val changed = store.deleteSession(sessionId)
        store.appendLog("delete session=$sessionId success=$changed")
        return RuntimeCommandResult(
            ok = changed,
            summary = if (changed) "Session deleted." else "Session was not found.",
        )
    }

    override suspend fun listSkills(): List<SkillSummary> =
        localSkillDetails().map { it.toSummary() }

    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String,
        limit: Int,
        allowAutoFastPath: Boolean,
    ): SkillRouteResult {
        val cleanText = text.trim()
        val matches = skillRegistry.route(
            text = cleanText,
            inputs = inputs,
            appPackage = appPackage,
            limit = limit,
        )
        return SkillRouteResult(
            ok = true,
            inputText = cleanText,
            backend = "app_local_router",
            suggestions = matches.map { match ->
                val detail = match.detail
                val score = match.score
                val fastPath = detail.fastPaths.firstOrNull { it.canRun }
                // Depends only on the request text, not on the matched skill.
                val explicitApproval = hasSkillExecutionIntent(cleanText)
                val strongSkillMatch = isStrongAutomaticSkillMatch(match, cleanText)
                val strongAutoFastPath = isStrongAutomaticFastPathMatch(match, cleanText)
                val autoEligible = canAutoRunLocalFastPath(
                    skillStatus = detail.status,
                    allowAutoFastPath = allowAutoFastPath,
                    explicitApproval = explicitApproval,
                    strongSkillIntent = score >= 12 || strongAutoFastPath,
                    hasRunnableFastPath = fastPath != null,
                )
                // Prefers a runnable FastPath route when auto-run is allowed, otherwise falls back
                // to the skill's first route. This is null when the skill has no routes.
                val route = if (autoEligible) {
                    detail.executionRoutes.firstOrNull { it.mode == SkillExecutionRouteMode.FastPath && it.canRun }
                        ?: detail.executionRoutes.firstOrNull()
                } else {
                    detail.executionRoutes.firstOrNull()
                }
                SkillRouteSuggestion(
                    skillId = detail.id,
                    name = detail.name,
                    description = detail.description,
                    score = score,
                    confidence = when {
                        // Thresholds: 12 or more is High, 6–11 is Medium. A strong skill match
                        // lifts any score to High.
                        score >= 12 || strongSkillMatch -> SkillRouteConfidence.High
                        score >= 6 -> SkillRouteConfidence.Medium
                        else -> SkillRouteConfidence.Low
                    },
                    reasons = match.reasons,
                    recommendedRoute = route,
                    autoRun = when {
                        // Branch order matters. requireNotNull relies on canAutoRunLocalFastPath
                        // returning false whenever hasRunnableFastPath is false; otherwise it
                        // throws here.
                        autoEligible ->
                            SkillRouteAutoRun(
                                action = "fast_path",
                                eligible = true,
                                reason = "High-confidence match with a runnable fast path.",
                                fastPathId = requireNotNull(fastPath).id,
                            )
                        // Reached only when auto-run was refused. A status not cleared for
                        // automatic routing is reported before the score is considered.
                        !isEligibleForAutomaticRouting(detail.status) && fastPath != null ->
                            SkillRouteAutoRun(
                                action = "none",
                                eligible = false,
                                reason = "Skill status `${detail.status.name}` requires review before automatic routing.",
                            )
                        // A high score with a runnable fast path still does not auto-run unless
                        // the text asks to execute the skill.
                        fastPath != null && score >= 12 && !explicitApproval ->
                            SkillRouteAutoRun(
                                action = "none",
                                eligible = false,
                                reason = "Skill matched, but the request does not clearly ask to run it.",
                            )
                        // The planning threshold is 5, one below Medium. For example, a score of 5
                        // gives Low confidence but a skill_plan action.
                        score >= 5 -> SkillRouteAutoRun(
                            action = "skill_plan",
                            eligible = false,
                            reason = "Use this skill as planning guidance; fast path is not selected automatically.",
                        )
                        else -> SkillRouteAutoRun(
                            action = "none",
                            eligible = false,
                            reason = "No reliable automatic skill route.",
                        )
                    },
                    skill = detail.toSummary(),
                )
            },
        )
    }

    /**
     * An unknown id silently falls back to the first local skill. first() throws if there are no
     * local skills.
     */
    override suspend fun getSkill(id: String): SkillDetail =
        (skillRegistry.find(id) ?: localSkillDetails().first()).withRecentRuns()

    override suspend fun previewSkill(
        id: String,
        inputs: Map<String, String>,
    ): SkillPreviewPlan {
        val detail = getSkill(id)
        // A required input counts as missing when it is absent or blank. Labels, not ids, are
        // reported so they can be shown directly.
        val missing = detail.inputs
            .filter { it.required && (inputs[it.id].orEmpty()).isBlank() }
            .map { it.label }
        return SkillPreviewPlan(
            skillId = detail.id,
            description = "${detail.name} will run inside the DalraVex runtime.",
            firstResultPath = if (missing.isEmpty()) {
                SkillExecutionState.SkillReady
            } else {
                SkillExecutionState.NeedsInputs
            },
            recommendedAction = SkillRecommendedAction(
                mode = SkillRecommendedActionMode.RunWithSkillContext,
                reason = "Run with this OpenClaw-style SKILL.md as local agent context.",
            ),
            missingInputs = missing,
            shortcuts = detail.knowledgeShortcuts,
            routes = detail.executionRoutes,
            steps = listOf(
                SkillPreviewStep(
                    id = "read_input",
                    title = "Read visible input",
                    description = "Use only task text, shared content, and attachment metadata visible in DalraVex.",
                    target = "task input",
                    risk = SkillRisk.Low,
                    impact = "The input is visible in the task.",
                ),
                SkillPreviewStep(
                    id = "model_or_mock",
                    title = "Run local agent",
                    description = "Use the configured model when available, otherwise return a local mock response.",
                    target = "Android runtime",
                    risk = detail.risk,
                    requiresConfirmation = detail.requiresConfirmation,
                ),
                SkillPreviewStep(
                    id = "record_result",
                    title = "Record result",
                    description = "Save the answer, progress events, and token usage in local task history.",
                    target = "local run store",
                    risk = SkillRisk.Low,
                ),
            ),
            capabilities = detail.capabilities,
            privacyUsage = detail.privacyUsage,
            requiresConfirmation = detail.requiresConfirmation,
        )
    }

}
