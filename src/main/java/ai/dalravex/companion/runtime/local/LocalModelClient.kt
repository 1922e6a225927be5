package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.ui.SetupFormStore
import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public call reloads settings from SetupFormStore, so changes to the provider, model or key
 * apply on the next call without building a new client.
 */
class LocalModelClient(
    context: Context,
    private val httpClient: OkHttpClient = defaultLocalModelHttpClient()
) {
    /**
     * The application context is used so this long-lived store never holds on to an Activity.
     */
    private val setupFormStore = SetupFormStore(context.applicationContext)

    /**
     * This never throws for model or network failures. An unconfigured model gets a mock reply,
     * and any other failure becomes a readable error completion with usedFallback = false.
     */
    suspend fun complete(userText: String, attachments: List<String>, recentContext: String): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                // The mock completion carries the status text, so the user sees why no real model
                // was called.
                return@withContext mockCompletion(userText, attachments, recentContext, config.statusText)
            }

            runCatching {
                when (config.provider) {
                    LocalModelProvider.OpenAi,
                    LocalModelProvider.DeepSeek,
                    LocalModelProvider.DalraVexBeta -> completeOpenAiCompatible(config, userText, attachments, recentContext)
                    LocalModelProvider.Anthropic -> completeAnthropic(config, userText, attachments, recentContext)
                }
            }.getOrElse { error ->
                LocalModelCompletion(
                    content = """
                        I could not reach the configured model, so this run stopped before producing a final answer.

                        Error:
                        ${error.message ?: error.javaClass.simpleName}
                    """.trimIndent(),
                    providerLabel = config.providerLabel,
                    usedFallback = false
                )
            }
        }
    }

    fun statusText(): String = setupFormStore.load().toLocalModelConfig().statusText

    fun isConfigured(): Boolean = setupFormStore.load().toLocalModelConfig().isCallable

    /**
     * Unlike the other entry points, this throws when the model is not callable, because the agent
     * loop has no fallback action to return. Blocking HTTP work runs on Dispatchers.IO.
     */
    suspend fun nextToolAction(context: LocalAgentLoopContext): LocalAgentToolActionResponse {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            // The exception message is the same status text the settings screen shows.
            if (!config.isCallable) {
                throw IllegalStateException(config.statusText)
            }

            val systemPrompt = LocalOpenClawAgentPrompt.systemPrompt(
                availableTools = context.availableTools,
                approvalRequiredToolsAllowed = context.approvalRequiredToolsAllowed,
                screenContentToolsAllowed = context.screenContentToolsAllowed,
                appLocalMemoryToolsAllowed = context.appLocalMemoryToolsAllowed
            )
            // This prompt is also used as the vision source, so image paths in the source text
            // become attachments.
            val userPrompt = visionReminderPrompt(context.sourceText)
            // A failed first call is retried only when the reply came back blank because it hit
            // the output limit. Every other error is rethrown unchanged.
            val initialCompletion = runCatching {
                completeWithPrompts(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    maxTokens = 1_400,
                    conversationHistory = context.conversationHistory + context.runTranscript,
                    visionSourceText = context.sourceText
                )
            }.getOrElse { error ->
                if (!isLengthLimitedBlankAssistantContentError(error)) throw error
                // Tokens spent on the blank reply are kept so they still count toward the run's
                // usage.
                val lengthTokenUsage = error.localModelTokenUsageOrNull()
                // The retry doubles the budget from 1,400 to 2,800 tokens and asks for a concise
                // action. A second failure is not retried.
                val retryCompletion = runCatching {
                    completeWithPrompts(
                        config = config,
                        systemPrompt = systemPrompt,
                        userPrompt = "$userPrompt\n\nThe previous response exhausted its output budget before returning an action. Return the next action JSON now and keep it concise.",
                        maxTokens = 2_800,
                        conversationHistory = context.conversationHistory + context.runTranscript,
                        visionSourceText = context.sourceText
                    )
                }.getOrElse { retryError ->
                    throw LocalModelResponseException(
                        message = retryError.message ?: retryError.javaClass.simpleName,
                        tokenUsage = lengthTokenUsage.merge(retryError.localModelTokenUsageOrNull()),
                        cause = retryError
                    )
                }
                // Usage from the failed attempt and the retry is merged, so the reported total
                // covers both requests.
                retryCompletion.copy(tokenUsage = lengthTokenUsage.merge(retryCompletion.tokenUsage))
            }
            var accumulatedTokenUsage = initialCompletion.tokenUsage
            var rawResponse = initialCompletion.content
            // An unparseable action gets one repair round with the parse error fed back to the model.
            val initialAction = runCatching {
                // This parse is where a malformed action is found. Its error goes back to the
                // model in the repair message.
                LocalAgentToolAction.parse(initialCompletion.content)
            }.getOrElse { error ->
                val repairCompletion = runCatching {
                    // The repair request replays the bad reply as an assistant turn, then adds a
                    // user turn that names the parse error. The model sees exactly what was
                    // rejected.
                    completeWithPrompts(
                        config = config,
                        systemPrompt = systemPrompt,
                        userPrompt = visionReminderPrompt(context.sourceText),
                        maxTokens = 1_400,
                        conversationHistory = context.conversationHistory + context.runTranscript + LocalModelMessage(
                            role = "assistant",
                            content = initialCompletion.content
                        ) + LocalModelMessage(
                            role = "user",
                            content = LocalOpenClawAgentPrompt.repairUserMessage(
                                previousResponse = initialCompletion.content,
                                parseError = error
                            )
                        ),
                        visionSourceText = context.sourceText
                    )
                }.getOrElse { repairError ->
                    throw repairError.withAccumulatedLocalModelTokenUsage(accumulatedTokenUsage)
                }
                // Usage is merged before the second parse, so a parse failure still reports the
                // tokens of both calls.
                accumulatedTokenUsage = accumulatedTokenUsage.merge(repairCompletion.tokenUsage)
                // rawResponse follows the reply that was actually parsed, not the rejected first
                // one.
                rawResponse = repairCompletion.content
                runCatching {
                    LocalAgentToolAction.parse(repairCompletion.content)
                }.getOrElse { repairError ->
                    throw repairError.withAccumulatedLocalModelTokenUsage(accumulatedTokenUsage)
                }
            }

            // tokenUsage covers every request made for this action: the first call, any length
            // retry and any repair.
            LocalAgentToolActionResponse(
                action = initialAction,
                rawResponse = rawResponse,
                tokenUsage = accumulatedTokenUsage
            )
        }
    }

    /**
     * With no callable model this returns a local mock instead of failing. A null previous output
     * is sent as an empty section.
     */
    suspend fun completeTool(
        toolId: String,
        sourceText: String,
        previousOutput: String?
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext localToolMockCompletion(
                    toolId = toolId,
                    sourceText = sourceText,
                    previousOutput = previousOutput,
                    statusText = config.statusText
                )
            }

            // The prompt limits the model to the given text so it cannot claim actions on the
            // device.
            val systemPrompt = """
                You are DalraVex's Android model tool.
                Execute the requested tool against only the visible input and previous tool output.
                Return concise Markdown or plain text. Do not claim external actions happened.
            """.trimIndent()
            val userPrompt = """
                Tool id: $toolId

                Visible input:
                $sourceText

                Previous output:
                ${previousOutput ?: ""}
            """.trimIndent()

            // visionSourceText is the visible input, so image paths in it are sent as attachments.
            completeWithPrompts(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                maxTokens = 1_400,
                visionSourceText = sourceText
            )
        }
    }

    /**
     * With no callable model, the caller's fallback Markdown is returned as is and usedFallback is
     * set.
     */
    suspend fun refineDemoSkill(trace: DemoTraceSnapshot, fallbackMarkdown: String): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = fallbackMarkdown,
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            val evidence = trace.toDemoReplayEvidence()
            // Frames are embedded only when real image files exist and the provider accepts
            // images. The text retry allows up to 10,000 characters of frame description per frame
            // and keeps the 4,200-token budget.
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = demoSkillRefinementSystemPrompt(),
                userPrompt = demoSkillRefinementUserPrompt(
                    evidence = evidence,
                    fallbackMarkdown = fallbackMarkdown,
                    includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
                ),
                maxTokens = 4_200,
                visionSourceText = evidence.visionSourceText(),
                textRetryUserPrompt = demoSkillRefinementUserPrompt(
                    evidence = evidence,
                    fallbackMarkdown = fallbackMarkdown,
                    demoVisionCharsPerFrame = 10_000,
                    includeVisionFrames = false
                ),
                textRetryOpenAiTuning = DEMO_TEXT_RETRY_OPENAI_TUNING
            )
        }
    }

    /**
     * This gets a larger budget (5,200) than refinement because the existing skill Markdown is
     * part of the prompt. The text-only retry falls back to 4,200 tokens.
     */
    suspend fun mergeDemoIntoSkill(
        markdown: String,
        trace: DemoTraceSnapshot,
        fallbackMarkdown: String
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = fallbackMarkdown,
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            val evidence = trace.toDemoReplayEvidence()
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = additionalDemoMergeSystemPrompt(),
                userPrompt = additionalDemoMergeUserPrompt(
                    evidence = evidence,
                    markdown = markdown,
                    fallbackMarkdown = fallbackMarkdown,
                    includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
                ),
                maxTokens = 5_200,
                visionSourceText = evidence.visionSourceText(),
                textRetryUserPrompt = additionalDemoMergeUserPrompt(
                    evidence = evidence,
                    markdown = markdown,
                    fallbackMarkdown = fallbackMarkdown,
                    demoVisionCharsPerFrame = 10_000,
                    includeVisionFrames = false
                ),
                textRetryMaxTokens = 4_200,
                textRetryOpenAiTuning = DEMO_TEXT_RETRY_OPENAI_TUNING
            )
        }
    }

    /**
     * With no callable model, this returns empty content with usedFallback set. Callers must treat
     * a blank plan as "no fast path".
     */
    suspend fun synthesizeLocalFastPathPlan(
        trace: DemoTraceSnapshot,
        markdown: String
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = "",
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            val evidence = trace.toDemoReplayEvidence()
            val includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
            val userPrompt = localFastPathSynthesisUserPrompt(
                evidence = evidence,
                markdown = markdown,
                visionFrames = evidence.visionFrameLines(includeVisionFrames)
            )
            val textRetryUserPrompt = localFastPathSynthesisTextRetryUserPrompt(evidence, markdown)
            // This only logs sizes (frame counts and prompt lengths), never prompt text, to help
            // diagnose oversized evidence.
            logFastPathEvidenceProjection(evidence, userPrompt, textRetryUserPrompt)
            // Initial and retry requests use different tuning. The text retry gets 4,800 tokens
            // against 6,400 for the vision attempt.
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = localFastPathSynthesisSystemPrompt(),
                userPrompt = userPrompt,
                maxTokens = 6_400,
                visionSourceText = evidence.visionSourceText(),
                openAiTuning = FAST_PATH_OPENAI_TUNING,
                textRetryUserPrompt = textRetryUserPrompt,
                textRetryMaxTokens = 4_800,
                textRetryOpenAiTuning = FAST_PATH_REPAIR_OPENAI_TUNING
            )
        }
    }

    /**
     * This matches the trace overload but takes evidence already built, so callers can reuse one
     * projection.
     */
    suspend fun synthesizeLocalFastPathPlan(
        evidence: DemoReplayEvidence,
        markdown: String
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = "",
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            val includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
            val userPrompt = localFastPathSynthesisUserPrompt(
                evidence = evidence,
                markdown = markdown,
                visionFrames = evidence.visionFrameLines(includeVisionFrames)
            )
            val textRetryUserPrompt = localFastPathSynthesisTextRetryUserPrompt(evidence, markdown)
            logFastPathEvidenceProjection(evidence, userPrompt, textRetryUserPrompt)
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = localFastPathSynthesisSystemPrompt(),
                userPrompt = userPrompt,
                maxTokens = 6_400,
                visionSourceText = evidence.visionSourceText(),
                openAiTuning = FAST_PATH_OPENAI_TUNING,
                textRetryUserPrompt = textRetryUserPrompt,
                textRetryMaxTokens = 4_800,
                textRetryOpenAiTuning = FAST_PATH_REPAIR_OPENAI_TUNING
            )
        }
    }

    /**
     * The model is asked to fix a candidate section using the given validation issues. This path
     * never attaches images.
     */
    suspend fun repairLocalFastPathPlan(
        evidence: DemoReplayEvidence,
        candidateSection: String,
        validationIssues: List<String>,
        skillMarkdown: String
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = "NO_FAST_PATH: The configured model is not callable.",
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            // An empty visionSourceText keeps image paths in the evidence text from being
            // attached.
            completeWithPrompts(
                config = config,
                systemPrompt = localFastPathRepairSystemPrompt(),
                userPrompt = localFastPathRepairUserPrompt(
                    evidence = evidence,
                    candidateSection = candidateSection,
                    validationIssues = validationIssues,
                    skillMarkdown = skillMarkdown
                ),
                maxTokens = 4_200,
                visionSourceText = "",
                openAiTuning = FAST_PATH_REPAIR_OPENAI_TUNING
            )
        }
    }

    /**
     * The small 900-token budget fits a single action JSON reply.
     */
    suspend fun repairFastPathExecution(
        request: LocalFastPathRepairRequest
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = """{"action":"final","answer":"NO_REPAIR: model is not configured"}""",
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            completeWithPrompts(
                config = config,
                systemPrompt = fastPathExecutionRepairSystemPrompt(request.maxActions),
                userPrompt = fastPathExecutionRepairUserPrompt(request),
                maxTokens = 900,
                visionSourceText = "",
                openAiTuning = FAST_PATH_EXECUTION_REPAIR_OPENAI_TUNING
            )
        }
    }

    /**
     * Only the first 4,200 characters of the draft are sent. Longer drafts are refined from that
     * prefix.
     */
    suspend fun refineSkillMarkdown(markdown: String): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = markdown,
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            // No vision source is given, because paths inside the Markdown must not be sent as
            // images.
            completeWithPrompts(
                config = config,
                systemPrompt = demoSkillRefinementSystemPrompt(),
                userPrompt = """
                    Existing SKILL.md draft:
                    ${markdown.take(4_200)}

                    Refine this into a cleaner, practical SKILL.md draft. Preserve the same workflow and do not add shell, ADB, Termux, or filesystem abilities unless already present in the draft.
                """.trimIndent(),
                maxTokens = 1_800,
                visionSourceText = ""
            )
        }
    }

    /**
     * With no callable model, the current Markdown is returned unchanged with usedFallback set.
     */
    suspend fun improveSkillFromHistory(
        markdown: String,
        runs: List<SkillRunSummary>
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = markdown,
                    providerLabel = config.providerLabel,
                    usedFallback = true
                )
            }

            // At most five runs are sent, in the order given. Callers should put the most relevant
            // runs first.
            val selectedRuns = runs.take(5)
            val systemPrompt = """
                You improve DalraVex app-local SKILL.md files from real execution history.
                Return one complete updated SKILL.md document only.
                
                Rules:
                - Preserve the same skill identity and core purpose.
                - Use the run history to improve reusable guidance, input expectations, validation, recovery notes, and fast path cautions.
                - Mark unreliable paths as conditional instead of deleting useful knowledge.
                - Do not invent shell, Termux, ADB, filesystem, notification, or network abilities unless the current skill already says they exist.
                - Do not include commentary, analysis, diffs, or extra text outside the SKILL.md.
            """.trimIndent()
            val userPrompt = """
                Current SKILL.md:
                ${markdown.take(6_200)}

                Selected execution history:
                ${selectedRuns.joinToString("\n\n") { run -> run.toSkillImprovementEvidence() }}

                Update the SKILL.md so future runs can benefit from these outcomes.
            """.trimIndent()

            // Only a blank reply that hit the output limit triggers the compact retry. Other
            // errors propagate.
            runCatching {
                completeWithPrompts(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    maxTokens = 5_600,
                    visionSourceText = ""
                )
            }.getOrElse { error ->
                if (!isLengthLimitedBlankAssistantContentError(error)) throw error
                // The compact retry sends a shorter excerpt and at most three runs, and raises the
                // budget to 7,200. A failure here propagates.
                completeWithPrompts(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = """
                        Current SKILL.md excerpt:
                        ${markdown.toSkillImprovementCompactExcerpt()}

                        Selected execution history:
                        ${selectedRuns.take(3).joinToString("\n\n") { run -> run.toCompactSkillImprovementEvidence() }}

                        Return a complete updated SKILL.md. Keep it concise and preserve runnable fast path sections when still useful.
                    """.trimIndent(),
                    maxTokens = 7_200,
                    visionSourceText = ""
                )
            }
        }
    }

    /**
     * This routes to the provider-specific request. visionSourceText defaults to userPrompt, so
     * image paths in the prompt are attached unless the caller passes "".
     */
    private fun completeWithPrompts(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        conversationHistory: List<LocalModelMessage> = emptyList(),
        visionSourceText: String = userPrompt,
        openAiTuning: OpenAiRequestTuning? = null
    ): LocalModelCompletion {
        return when (config.provider) {
            LocalModelProvider.OpenAi,
            LocalModelProvider.DeepSeek,
            LocalModelProvider.DalraVexBeta -> completeOpenAiCompatible(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                maxTokens = maxTokens,
                conversationHistory = conversationHistory,
                visionSourceText = visionSourceText,
                openAiTuning = openAiTuning
            )

            LocalModelProvider.Anthropic -> completeAnthropic(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                maxTokens = maxTokens,
                conversationHistory = conversationHistory,
                visionSourceText = visionSourceText
            )
        }
    }

    // When the vision request fails or is truncated, retries once with compact text-only evidence.
    private fun completeWithDemoVisionRetry(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        visionSourceText: String,
        openAiTuning: OpenAiRequestTuning? = null,
        textRetryUserPrompt: String = userPrompt,
        textRetryMaxTokens: Int = maxTokens,
        textRetryOpenAiTuning: OpenAiRequestTuning? = openAiTuning
    ): LocalModelCompletion {
        // This is checked once, before the first call. A prompt without usable images is never
        // retried here, whatever the error.
        val hasDemoVisionInput = visionSourceText.hasDemoVisionInput(config)
        val result = runCatching {
            completeWithPrompts(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                maxTokens = maxTokens,
                visionSourceText = visionSourceText,
                openAiTuning = openAiTuning
            )
        }.getOrElse { error ->
            if (!hasDemoVisionInput || !shouldRetryDemoWithoutVision(error)) throw error
            // The Throwable is passed to the log so the original failure stays visible after the
            // retry replaces it.
            Log.w(
                "LocalModelClient",
                "Demo vision request failed; retrying with compact text evidence " +
                    "(${userPrompt.length} -> ${textRetryUserPrompt.length} chars).",
                error
            )
            // This returns directly from the function. The retry sends no images and its failure
            // is not caught.
            return completeWithPrompts(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = textRetryUserPrompt,
                maxTokens = textRetryMaxTokens,
                visionSourceText = "",
                openAiTuning = textRetryOpenAiTuning
            )
        }
        // A length-limited finish means the reply was truncated even though it parsed as content.
        if (!hasDemoVisionInput || !isLengthLimitReason(result.finishReason)) {
            return result
        }
        Log.w(
            "LocalModelClient",
            "Demo vision response was truncated; retrying with compact text evidence " +
                "(${userPrompt.length} -> ${textRetryUserPrompt.length} chars)."
        )
        // The retry result is returned as is. The truncated first reply is discarded.
        return completeWithPrompts(
            config = config,
            systemPrompt = systemPrompt,
            userPrompt = textRetryUserPrompt,
            maxTokens = textRetryMaxTokens,
            visionSourceText = "",
            openAiTuning = textRetryOpenAiTuning
        )
    }

    /**
     * This is true only when at least one referenced path is an existing file. Stale paths do not
     * count as vision input.
     */
    private fun String.hasDemoVisionInput(config: LocalModelConfig): Boolean {
        return when (config.provider) {
            // DeepSeek is never treated as having vision input, so its demo requests never take
            // the vision retry path.
            LocalModelProvider.DeepSeek -> false
            LocalModelProvider.Anthropic,
            LocalModelProvider.OpenAi,
            LocalModelProvider.DalraVexBeta -> localImagePaths(this).any { File(it).isFile }
        }
    }

    private fun logFastPathEvidenceProjection(
        evidence: DemoReplayEvidence,
        userPrompt: String,
        textRetryUserPrompt: String
    ) {
        Log.i(
            "LocalModelClient",
            "Fast path evidence projection: " +
                "storedFrames=${evidence.visionFrames.size}, " +
                "selectedFrames=${evidence.modelPromptVisionFrames().size}, " +
                "criticalFrames=${evidence.modelPromptCriticalVisionFrames().size}, " +
                "actionChars=${evidence.actionEvidenceForPrompt().length}, " +
                "promptChars=${userPrompt.length}, " +
                "retryChars=${textRetryUserPrompt.length}"
        )
    }

    /**
     * Plain chat entry point. Attachments become the vision source, one path per line.
     */
    private fun completeOpenAiCompatible(
        config: LocalModelConfig,
        userText: String,
        attachments: List<String>,
        recentContext: String
    ): LocalModelCompletion {
        return completeWithPrompts(
            config = config,
            systemPrompt = localRuntimeSystemPrompt(),
            userPrompt = userPrompt(userText, attachments, recentContext),
            maxTokens = 1_400,
            visionSourceText = attachments.joinToString("\n")
        )
    }

    // Retries with the alternate token parameter name when the endpoint rejects the preferred one.
    private fun completeOpenAiCompatible(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        conversationHistory: List<LocalModelMessage> = emptyList(),
        visionSourceText: String = userPrompt,
        openAiTuning: OpenAiRequestTuning? = null
    ): LocalModelCompletion {
        // This is resolved per call from the config, so the preferred token parameter name can
        // differ by endpoint.
        val preferredTokenParameter = config.preferredOpenAiTokenParameter()
        // Attachments are resolved once and reused by the retry, so both requests send the same
        // images.
        val visionAttachments = config.visionAttachmentsFrom(visionSourceText)
        return runCatching {
            completeOpenAiCompatible(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                maxTokens = maxTokens,
                conversationHistory = conversationHistory,
                tokenParameter = preferredTokenParameter,
                visionAttachments = visionAttachments,
                openAiTuning = openAiTuning
            )
        }.getOrElse { error ->
            val fallbackTokenParameter = preferredTokenParameter.alternate()
            // Only the dedicated exception triggers the switch. It is raised only for HTTP 400
            // whose body rejects the parameter name. The retry is tried once, and its failure
            // propagates.
            if (error is UnsupportedTokenParameterException) {
                completeOpenAiCompatible(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    maxTokens = maxTokens,
                    conversationHistory = conversationHistory,
                    tokenParameter = fallbackTokenParameter,
                    visionAttachments = visionAttachments,
                    openAiTuning = openAiTuning
                )
            } else {
                throw error
            }
        }
    }

    private fun completeOpenAiCompatible(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        conversationHistory: List<LocalModelMessage>,
        tokenParameter: OpenAiTokenParameter,
        visionAttachments: List<LocalVisionAttachment>,
        openAiTuning: OpenAiRequestTuning?
    ): LocalModelCompletion {
        // The system prompt goes first, then history, then the current user turn with any image
        // blocks. A blank user prompt adds no user message.
        val payload = JSONObject()
            .put("model", config.model)
            .put(tokenParameter.apiName, maxTokens)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .putConversationHistory(conversationHistory)
                    .putUserMessageIfNotBlank(
                        text = userPrompt,
                        contentBlocks = visionAttachments.toOpenAiContentBlocks(userPrompt)
                    )
            )
        // Tuning fields go only to configs that accept them, and a null field is left out rather
        // than sent as null.
        if (config.supportsOpenAiReasoningTuning()) {
            openAiTuning?.reasoningEffort?.let { payload.put("reasoning_effort", it) }
            openAiTuning?.verbosity?.let { payload.put("verbosity", it) }
        }

        val request = Request.Builder()
            .url(config.chatCompletionsUrl)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${config.apiKey}")
            .build()

        // use closes the response even when an exception is thrown.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read before the status check, so error messages can include the server's
            // explanation.
            if (!response.isSuccessful) {
                if (
                    response.code == 400 &&
                    isUnsupportedTokenParameter(body, tokenParameter.apiName)
                ) {
                    throw UnsupportedTokenParameterException(tokenParameter.apiName)
                }
                // The echoed body is capped at 500 characters so a large error page does not flood
                // messages and logs.
                throw IOException("Model request failed with HTTP ${response.code}: ${body.take(500)}")
            }

            val json = JSONObject(body)
            val content = json.openAiCompatibleText()
            // Usage is priced with the config's cost estimate. A missing usage object leaves
            // tokenUsage null.
            val tokenUsage = json.optJSONObject("usage")
                ?.toRunTokenUsage()
                ?.withEstimatedCost(config)
            // A blank reply is an error, not an empty answer. The exception carries token usage
            // and the finish reason so callers can count the tokens and detect the length limit.
            if (content.isBlank()) {
                val finishSummary = json.openAiCompatibleFinishReasonSummary()
                throw LocalModelResponseException(
                    "Model response did not include assistant content. $finishSummary".trim(),
                    tokenUsage = tokenUsage
                )
            }
            // The finish reason is kept so callers can spot truncated but non-blank replies.
            return LocalModelCompletion(
                content = content,
                tokenUsage = tokenUsage,
                providerLabel = config.providerLabel,
                finishReason = json.openAiCompatibleFinishReason()
            )
        }
    }

    /**
     * Plain chat entry point for Anthropic, with the same prompt and 1,400-token budget as the
     * OpenAI-compatible path.
     */
    private fun completeAnthropic(
        config: LocalModelConfig,
        userText: String,
        attachments: List<String>,
        recentContext: String
    ): LocalModelCompletion {
        return completeAnthropic(
            config = config,
            systemPrompt = localRuntimeSystemPrompt(),
            userPrompt = userPrompt(userText, attachments, recentContext),
            maxTokens = 1_400,
            visionSourceText = attachments.joinToString("\n")
        )
    }

    private fun completeAnthropic(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        conversationHistory: List<LocalModelMessage> = emptyList(),
        visionSourceText: String = userPrompt
    ): LocalModelCompletion {
        val visionAttachments = config.visionAttachmentsFrom(visionSourceText)
        // The Anthropic Messages API takes the system prompt as a top-level field, so the messages
        // array holds only history and the user turn.
        val payload = JSONObject()
            .put("model", config.model)
            .put("max_tokens", maxTokens)
            .put("system", systemPrompt)
            .put(
                "messages",
                JSONArray().putConversationHistory(conversationHistory).putUserMessageIfNotBlank(
                    text = userPrompt,
                    contentBlocks = visionAttachments.toAnthropicContentBlocks(userPrompt)
                )
            )

        // The URL comes from the same config field as other providers. The key goes in x-api-key,
        // not a Bearer header, with the fixed API version header.
        val request = Request.Builder()
            .url(config.chatCompletionsUrl)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("x-api-key", config.apiKey)
            .header("anthropic-version", "2023-06-01")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Anthropic has no token-parameter fallback. Any non-2xx status becomes an IOException
            // with a capped body.
            if (!response.isSuccessful) {
                throw IOException("Model request failed with HTTP ${response.code}: ${body.take(500)}")
            }

            val json = JSONObject(body)
            val content = json.optJSONArray("content").toAnthropicText()
            val tokenUsage = json.optJSONObject("usage")?.toAnthropicRunTokenUsage()
            if (content.isBlank()) {
                // stop_reason is added to the message only when present, so the length-limit check
                // can match it.
                val stopReason = json.optString("stop_reason").takeIf { it.isNotBlank() }
                throw LocalModelResponseException(
                    buildString {
                        append("Model response did not include assistant content.")
                        if (stopReason != null) {
                            append(" stop_reason=")
                            append(stopReason)
                        }
                    },
                    tokenUsage = tokenUsage
                )
            }
            // A blank stop_reason becomes null, so finishReason is null instead of an empty
            // string.
            return LocalModelCompletion(
                content = content,
                tokenUsage = tokenUsage,
                providerLabel = config.providerLabel,
                finishReason = json.optString("stop_reason").takeIf { it.isNotBlank() }
            )
        }
    }

    private companion object {
        const val TAG = "LocalModelClient"
        const val MODEL_TOOL_LOOP_MAX_STEPS = 32
    }
}
