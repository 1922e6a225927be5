package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunTokenUsage
import java.util.UUID

/**
 * The built-in agent loop. Each model turn returns one action: a tool call, whose output goes back
 * to the model as the next observation, or the final answer, which ends the run. LocalAgentLoopBudget
 * caps the turns; once the tool turns are spent the model is offered no tools and asked to answer.
 * The llm_* tools run on the model client itself, every other tool through the registry.
 */
internal class LocalAgentExecutor(
    private val toolRegistry: LocalToolRegistry,
    private val modelClient: LocalModelClient,
    private val isRunning: () -> Boolean,
    private val isModelConfigured: () -> Boolean,
    private val hasPairedAdbDevice: () -> Boolean,
    private val hasConnectedAdbDevice: () -> Boolean,
    private val canOpenViewIntents: () -> Boolean,
    private val hasSkillRuns: () -> Boolean,
) {
    suspend fun execute(
        taskText: String,
        sourceText: String,
        memoryContext: String,
        recentMessages: List<LocalModelMessage>,
        activeSkillContext: String,
        runStartedAt: Long,
        onProgress: suspend (RunProgressEvent) -> Unit,
    ): LocalExecutionOutput {
        if (!isModelConfigured()) {
            // Without a callable model the client answers with its own status reply, which tells
            // the user what to set up.
            val completion = modelClient.complete(
                userText = taskText,
                attachments = emptyList(),
                recentContext = recentMessages.joinToString("\n") { "${it.role}: ${it.content}" },
            )
            return LocalExecutionOutput(answer = completion.content, tokenUsage = completion.tokenUsage)
        }
        val budget = LocalAgentLoopBudget(actionStepLimit = ACTION_STEP_LIMIT, finalizationTurnAllowance = FINALIZATION_TURNS)
        val observations = mutableListOf<LocalAgentToolObservation>()
        // The run's first user turn states the goal, memory and skills; each tool result follows as
        // its own observation turn.
        val transcript = mutableListOf(
            LocalModelMessage(
                role = "user",
                content = LocalOpenClawAgentPrompt.initialRunUserPrompt(
                    taskTitle = taskText,
                    sourceText = sourceText,
                    memoryContext = memoryContext,
                    activeSkillContext = activeSkillContext,
                    maxSteps = budget.actionStepLimit,
                ),
            ),
        )
        val events = mutableListOf<RunProgressEvent>()
        var tokenUsage: RunTokenUsage? = null
        var attachment: LocalArtifact? = null
        // A fast-path replay is a skill run; its tool telemetry is marked so metrics can tell
        // replays from free agent runs.
        val fastPathReplay = hasSkillRuns()

        suspend fun emit(event: RunProgressEvent) {
            events += event
            onProgress(event)
        }

        for (turn in 1..budget.modelTurnLimit) {
            check(isRunning()) { "Runtime is stopped." }
            val toolsAllowed = budget.canExecuteTool(turn)
            val response = try {
                modelClient.nextToolAction(
                    LocalAgentLoopContext(
                        taskTitle = taskText,
                        sourceText = sourceText,
                        availableTools = if (toolsAllowed) availableTools() else emptyList(),
                        observations = observations.toList(),
                        memoryContext = memoryContext,
                        conversationHistory = recentMessages,
                        runTranscript = transcript.toList(),
                        activeSkillContext = activeSkillContext,
                    ),
                )
            } catch (error: Throwable) {
                // The run fails, but the tokens already spent stay on the error for the run's usage.
                throw error.withAccumulatedLocalModelTokenUsage(tokenUsage)
            }
            tokenUsage = tokenUsage.merge(response.tokenUsage)
            transcript += LocalModelMessage(role = "assistant", content = response.rawContent)
            when (val action = response.action) {
                is LocalAgentToolAction.Final -> {
                    emit(RunProgressEvent(type = "tool.finalized", label = "Final answer", at = System.currentTimeMillis()))
                    val artifact = action.artifactTitle?.let { title ->
                        LocalArtifact(
                            id = UUID.randomUUID().toString().take(8),
                            title = title,
                            type = LocalArtifactType.Markdown,
                            contentMarkdown = action.answer,
                        )
                    } ?: attachment
                    return LocalExecutionOutput(
                        answer = action.answer,
                        artifact = artifact,
                        tokenUsage = tokenUsage,
                        events = events.toList(),
                    )
                }
                is LocalAgentToolAction.CallTool -> {
                    val spec = availableTools().firstOrNull { it.id == action.toolId }
                    val output = when {
                        !toolsAllowed -> "Not run: the tool budget for this run is spent."
                        spec == null -> "Tool `${action.toolId}` is not available in this run. Use only the listed tool ids."
                        else -> {
                            emit(RunProgressEvent(type = "tool.call", label = spec.name, detail = action.input.take(EVENT_DETAIL_LIMIT), at = System.currentTimeMillis()))
                            runCatching { runTool(action, sourceText, observations.lastOrNull()?.output) }
                                .onSuccess { result ->
                                    tokenUsage = tokenUsage.merge(result.tokenUsage)
                                    result.artifactAttachment?.let { attachment = it }
                                    val now = System.currentTimeMillis()
                                    emit(RunProgressEvent(type = "tool.result", label = spec.name, detail = result.output.take(EVENT_DETAIL_LIMIT), at = now))
                                    onProgress(result.toUiTelemetryEvent(action.toolId, sourceText, fastPathReplay, now))
                                }
                                .onFailure { error ->
                                    emit(RunProgressEvent(type = "tool.error", label = spec.name, detail = error.message ?: error.javaClass.simpleName, at = System.currentTimeMillis()))
                                }
                                .fold({ it.output }, { "Tool failed: ${it.message ?: it.javaClass.simpleName}" })
                        }
                    }
                    val observation = LocalAgentToolObservation(step = turn, toolId = action.toolId, input = action.input, output = output)
                    observations += observation
                    transcript += LocalModelMessage(
                        role = "user",
                        content = LocalOpenClawAgentPrompt.toolObservationUserMessage(observation, budget.actionStepLimit),
                    )
                }
            }
        }
        throw IllegalStateException("The agent used all ${budget.modelTurnLimit} turns without a final answer.")
    }

    /**
     * The registry's visible tools, less ADB tools while no device is paired or connected and less
     * intent tools while nothing can open a link.
     */
    private fun availableTools(): List<LocalToolSpec> {
        val adbReady = hasPairedAdbDevice() || hasConnectedAdbDevice()
        val intentsReady = canOpenViewIntents()
        return toolRegistry.visibleTools().filter { tool ->
            (adbReady || tool.id !in LOCAL_ADB_DIRECT_TOOL_IDS) &&
                (intentsReady || tool.id !in LOCAL_ANDROID_INTENT_ACTION_TOOL_IDS)
        }
    }

    private suspend fun runTool(action: LocalAgentToolAction.CallTool, sourceText: String, previousOutput: String?): LocalToolResult {
        if (!action.toolId.startsWith("llm_")) {
            return toolRegistry.execute(LocalToolCall(action.toolId, action.input), sourceText)
        }
        // The model tools read the call's input, or the task's visible text when the input is blank.
        val completion = modelClient.completeTool(
            toolId = action.toolId,
            sourceText = action.input.ifBlank { sourceText },
            previousOutput = previousOutput,
        )
        return LocalToolResult(title = action.toolId, output = completion.content, tokenUsage = completion.tokenUsage)
    }

    private companion object {
        const val ACTION_STEP_LIMIT = 12
        const val FINALIZATION_TURNS = 2
        const val EVENT_DETAIL_LIMIT = 600
    }
}
