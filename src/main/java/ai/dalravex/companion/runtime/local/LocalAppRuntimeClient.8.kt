package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.TerminalCommandResult
import ai.dalravex.companion.runtime.TerminalSessionResult
import android.content.Context
import kotlinx.coroutines.delay

class LocalAppRuntimeClient(
    private val context: Context? = null,
) : RuntimeClient {
    private val store = LocalRuntimeStore(context)
    private val agentNetworkStore = LocalAgentNetworkStore(context)
    private val skillRegistry = LocalSkillRegistry(store, context)
    private val memoryStore = LocalMemoryStore(context)
    private val agentExecutor = LocalAgentExecutor(store)

    private companion object

    override suspend fun listSkillImports(): List<SkillImportRecord> =
        agentNetworkStore.listImports()

    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult {
        val import = agentNetworkStore.listImports().firstOrNull { it.importId == importId }
            ?: return RuntimeCommandResult(false, "Import was not found.")
        // The skill is installed before the import is marked accepted. A failure from either step
        // is returned unchanged.
        val installed = skillRegistry.importSkill(import)
        if (!installed.result.success) return installed.result
        val accepted = agentNetworkStore.acceptImport(importId, installed.skillId)
        if (!accepted.success) return accepted
        return RuntimeCommandResult(
            success = true,
            message = installed.result.message + " Open it from Needs Review.",
        )
    }

    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult =
        agentNetworkStore.rejectImport(importId)

    /**
     * Every terminal operation in this client always fails with the same message.
     */
    override suspend fun runTerminalCommand(command: String): TerminalCommandResult =
        TerminalCommandResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
            command = command,
            error = "Shell access requires the optional Termux/OpenClaw backend.",
        )

    override suspend fun getTerminalSession(): TerminalSessionResult =
        TerminalSessionResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
            error = "Shell access requires the optional Termux/OpenClaw backend.",
        )

    override suspend fun sendTerminalInput(text: String): TerminalSessionResult =
        TerminalSessionResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
            error = "Shell access requires the optional Termux/OpenClaw backend.",
        )

    /**
     * Reset returns the same failed result as getTerminalSession.
     */
    override suspend fun resetTerminalSession(): TerminalSessionResult =
        getTerminalSession()

    private suspend fun executeRun(runId: String) {
        delay(250)
        // If the run no longer exists, nothing is executed or logged.
        val started = store.updateRun(runId) { run ->
            run.copy(
                message = "Working...",
                updatedAt = System.currentTimeMillis(),
            )
        } ?: return
        // These are declared outside runCatching so both outcome branches can read them. If route
        // resolution throws, they stay null, and no fingerprint event or skill-run summary is
        // written.
        var routeSkillId: String? = null
        var currentRouteForFingerprint: LocalSkillExecutionRoute? = null

        // Tool events are only kept in memory for uiMetrics. onProgress updates message and
        // updatedAt but never appends to run.events.
        val toolEvents = mutableListOf<RunProgressEvent>()
        // runCatching catches every Throwable, so a coroutine cancelled during delay-free work
        // here is recorded as a failed run too. An exception thrown inside onSuccess does not
        // reach onFailure.
        runCatching {
            val sourceText = started.toAgentSourceText()
            val taskText = taskTitleFor(started)
            val route = skillExecutionRouteFor(started, taskText, sourceText)
            routeSkillId = route.skillId
            currentRouteForFingerprint = route
            val telemetry = listOfNotNull(
                runExecutionConfigEvent(
                    mode = route.mode.metricsValue(),
                    exposePlanningTool = store.exposePlanTool(),
                    exposeDirectAdbTools = store.exposeAdbDirectTools(),
                    exposeAdbFixedActionAcceleration = store.useAdbActionAcceleration(),
                    exposeAndroidIntentActions = store.exposeAndroidIntentActions(),
                    at = started.startedAt,
                ),
                route.toProgressEvent(started.startedAt),
            )
            // The message shows the last telemetry event whose type is not hidden, or keeps the
            // old message. updatedAt falls back to now when telemetry is empty or its last event
            // has no time.
            store.updateRun(runId) { run ->
                run.copy(
                    message = telemetry.lastOrNull { it.type !in HIDDEN_RUNTIME_EVENT_TYPES }?.label ?: run.message,
                    updatedAt = telemetry.lastOrNull()?.at ?: System.currentTimeMillis(),
                    events = run.events + telemetry,
                )
            }
            val recentConversation = conversationHistoryFor(started.sessionId, excludeRunId = started.runId)
            // Memory context is built only when app-local memory tools are allowed. Otherwise the
            // executor gets an empty string.
            val memoryContext = if (store.allowAppLocalMemoryTools()) {
                memoryStore.promptContext(sourceText)
            } else {
                ""
            }
            agentExecutor.execute(
                taskText = taskText,
                sourceText = route.sourceText,
                memoryContext = memoryContext,
                recentMessages = recentConversation,
                activeSkillContext = route.activeSkillContext,
                runStartedAt = started.startedAt,
                onProgress = { event ->
                    toolEvents += event
                    store.updateRun(runId) { run ->
                        run.copy(
                            message = event.label ?: run.message,
                            updatedAt = event.at ?: System.currentTimeMillis(),
                        )
                    }
                },
            )
        }.onSuccess { output ->
            val now = System.currentTimeMillis()
            // The artifact is stored first. If storage returns null, fileName and mimeType stay
            // null and no artifact.saved event is added.
            val artifactData = output.artifact?.let { storeRunArtifact(it) }
            val artifact = output.artifact?.let { artifact ->
                RunArtifact(
                    id = artifact.id,
                    title = artifact.title,
                    type = artifact.type.displayName,
                    contentMarkdown = artifact.contentMarkdown,
                    fileName = artifactData?.fileName,
                    mimeType = artifactData?.mimeType,
                )
            }
            val artifactEvent = artifactData?.let {
                RunProgressEvent(
                    type = "artifact.saved",
                    label = "Artifact saved",
                    detail = "${it.fileName} saved in DalraVex workspace.",
                    at = now,
                )
            }
            val contextEvent = currentRouteForFingerprint?.toContextFingerprintEvent(
                output = output,
                appState = DalraVexAccessibilityService.currentAppState(),
                at = now,
            )
            // uiMetrics is summarized before run.ui_telemetry events are filtered out, so those
            // events count in the metrics but are never persisted.
            store.updateRun(runId) { run ->
                val nextEvents = run.events + listOfNotNull(artifactEvent, contextEvent)
                run.copy(
                    state = RuntimeRunState.Done,
                    message = "Run completed.",
                    result = output.toDisplayResult(),
                    durationMs = now - run.startedAt,
                    tokenUsage = output.tokenUsage,
                    uiMetrics = (nextEvents + toolEvents).summarizeRunUiMetrics(),
                    artifact = artifact,
                    updatedAt = now,
                    events = nextEvents.filterNot { it.type == "run.ui_telemetry" },
                )
            }
            // The run is re-read after the final update so the summary reflects the Done state and
            // metrics.
            routeSkillId?.let { skillId ->
                store.run(runId)?.let { rememberSkillRun(it.toSkillRunSummary(skillId)) }
            }
            // Counts only executor events whose type starts with "tool.", not the progress events
            // collected above.
            store.appendLog(
                "run=$runId state=completed tools=${output.events.count { it.type.startsWith("tool.") }}",
            )
        }.onFailure { error ->
            val now = System.currentTimeMillis()
            // Falls back to the exception class name when the error carries no message.
            val message = error.message ?: error.javaClass.simpleName
            // A stopped fast-path replay is still Failed, but gets its own label, message and
            // result text.
            val fastPathStopped = error is LocalFastPathStoppedException
            store.updateRun(runId) { run ->
                val progressEvents = run.events + RunProgressEvent(
                    type = "run_failed",
                    label = if (fastPathStopped) "Fast path stopped" else "Run failed",
                    detail = message,
                    at = now,
                )
                run.copy(
                    state = RuntimeRunState.Failed,
                    message = if (fastPathStopped) "Fast path stopped." else "Task failed.",
                    result = if (fastPathStopped) {
                        "Fast path replay stopped before completion.\n\nReason: $message"
                    } else {
                        "Task failed.\n\nError: $message"
                    },
                    durationMs = now - run.startedAt,
                    tokenUsage = error.localModelTokenUsageOrNull() ?: run.tokenUsage,
                    uiMetrics = (progressEvents + toolEvents).summarizeRunUiMetrics(),
                    updatedAt = now,
                    events = progressEvents.filterNot { it.type == "run.ui_telemetry" },
                )
            }
            routeSkillId?.let { skillId ->
                store.run(runId)?.let { rememberSkillRun(it.toSkillRunSummary(skillId)) }
            }
            store.appendLog("run=$runId state=failed error=$message")
        }
    }

    private fun localSkillDetails(): List<SkillDetail> {
        return skillRegistry.listDetails()
    }

}
