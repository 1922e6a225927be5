/*
 * Sends chat requests to the configured language model provider and turns recorded Android
 * demonstrations into prompt text for drafting skills and synthesizing replay plans. Each public
 * suspend method reloads settings through SetupFormStore. When no model can be called it returns a
 * mock or fallback completion; otherwise it goes through completeWithPrompts to either the
 * OpenAI-style chat-completions builder or the Anthropic Messages builder, and both parse text,
 * finish reason and token usage into a LocalModelCompletion. Retries are layered on top: a
 * fallback to the other token-parameter name, a larger budget after an empty reply cut off by the
 * length limit, one parse-repair round for agent actions, and a text-only retry when a demo
 * request with images fails or is truncated. Image paths found in prompt text are decoded,
 * downscaled and re-encoded as base64 JPEG within a shared byte budget before they are sent.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.ui.SetupFormStore
import ai.dalravex.companion.ui.screens.SetupFormUiState
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every network call here is blocking (OkHttp execute), so each public entry point moves to
 * Dispatchers.IO before calling it. The HTTP client can be injected; the default comes from
 * defaultLocalModelHttpClient at the bottom of this file.
 */
class LocalModelClient(
    context: Context,
    private val httpClient: OkHttpClient = defaultLocalModelHttpClient()
) {
    /**
     * Built from the application context so the client holds no shorter-lived context.
     * Configuration is never cached: every public method calls load() again, so a settings change
     * takes effect on the next call without rebuilding the client.
     */
    private val setupFormStore = SetupFormStore(context.applicationContext)

    /**
     * This never throws for model or network failures. An unconfigured model gets a mock reply,
     * and any other failure becomes a readable error completion with usedMock = false.
     */
    suspend fun complete(userText: String, attachments: List<String>, recentContext: String): LocalModelCompletion {
        // The store load and the synchronous HTTP call both block, which is why the whole body
        // runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            // An uncallable model never reaches the network. The status text, for example "OpenAI
            // API key missing", becomes the reason line of the mock reply.
            if (!config.isCallable) {
                return@withContext mockCompletion(userText, attachments, recentContext, config.statusText)
            }

            // Any throwable from the provider call becomes an ordinary completion whose text holds
            // the error message or class name. This covers HTTP failures, JSON parse errors and
            // the blank-content LocalModelResponseException, so complete() does not propagate
            // these to the caller.
            runCatching {
                // OpenAI, DeepSeek and the beta gateway all speak the chat-completions wire format
                // and share one builder; only Anthropic uses the Messages format.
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
                    usedMock = false
                )
            }
        }
    }

    /**
     * Reloads the store on each call, so the text matches what the next request would use.
     */
    fun statusText(): String = setupFormStore.load().toLocalModelConfig().statusText

    /**
     * Uses the same isCallable gate that every completion method checks before building a request.
     */
    fun isConfigured(): Boolean = setupFormStore.load().toLocalModelConfig().isCallable

    /**
     * Unlike complete(), this throws instead of returning a mock when no model can be called, and
     * failures propagate to the caller. Before throwing, the token usage from every attempt so far
     * is attached, so callers can still bill the step. The sequence is: one request of 1,400
     * tokens, one retry at 2,800 tokens if the reply was empty because of the length limit, then
     * parsing, then at most one repair request if parsing fails.
     */
    internal suspend fun nextToolAction(context: LocalAgentLoopContext): LocalAgentToolActionResponse {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                throw IllegalStateException(config.statusText)
            }

            // The system prompt varies with which tool categories the loop context allows, so the
            // tool list the model sees matches what the runtime will accept.
            val systemPrompt = LocalOpenClawAgentPrompt.systemPrompt(
                availableTools = context.availableTools,
                approvalRequiredToolsAllowed = context.approvalRequiredToolsAllowed,
                screenContentToolsAllowed = context.screenContentToolsAllowed,
                appLocalMemoryToolsAllowed = context.appLocalMemoryToolsAllowed
            )
            // The task itself travels in conversationHistory. The user turn only carries a vision
            // reminder, which is empty when the source text has no image paths. An empty reminder
            // with no images means putUserMessageIfNotBlank adds no user message at all.
            val userPrompt = context.sourceText.visionReminderPrompt()
            // Only an empty reply that was cut off by the length limit is recovered here. Any
            // other failure, including an ordinary empty reply, is rethrown unchanged from the
            // getOrElse branch.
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
                if (!error.isLengthLimitedBlankAssistantContentError()) throw error
                // The failed first call still consumed tokens. Its usage is read from the
                // exception chain so it can be added to whatever the retry reports.
                val lengthTokenUsage = error.localModelTokenUsageOrNull()
                // The retry doubles the output budget from 1,400 to 2,800 tokens and appends a
                // nudge to answer concisely. If this retry fails as well, the error is rethrown
                // with the first call's usage merged into it.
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
                // For example, a first call reporting 1 request and 1,400 output tokens merged
                // with a retry reporting 1 request and 600 output tokens gives 2 requests and
                // 2,000 output tokens.
                retryCompletion.copy(tokenUsage = lengthTokenUsage.merge(retryCompletion.tokenUsage))
            }
            // These two variables are mutable because a successful repair round replaces both the
            // usage total and the raw text returned to the caller.
            var accumulatedTokenUsage = initialCompletion.tokenUsage
            // rawContent must be the text that was actually parsed: the first reply normally, or
            // the repair reply after a repair round.
            var rawResponse = initialCompletion.content
            // An unparseable action gets one repair round with the parse error fed back to the model.
            val initialAction = runCatching {
                // parse throws on output that is not a valid action; that exception's message is
                // what the repair prompt shows the model.
                LocalAgentToolAction.parse(initialCompletion.content)
            }.getOrElse { error ->
                val repairCompletion = runCatching {
                    // The model sees its own invalid output as an assistant turn, followed by a
                    // user turn describing the parse error, and then the usual reminder and
                    // images. The budget returns to 1,400 and no length-limit retry is tried in
                    // this round.
                    completeWithPrompts(
                        config = config,
                        systemPrompt = systemPrompt,
                        userPrompt = context.sourceText.visionReminderPrompt(),
                        maxTokens = 1_400,
                        conversationHistory = context.conversationHistory + context.runTranscript + LocalModelMessage(
                            role = "assistant",
                            content = initialCompletion.content
                        ) + LocalModelMessage(
                            role = "user",
                            content = LocalOpenClawAgentPrompt.repairUserMessage(
                                invalidOutput = initialCompletion.content,
                                error = error
                            )
                        ),
                        visionSourceText = context.sourceText
                    )
                }.getOrElse { repairError ->
                    throw repairError.withAccumulatedLocalModelTokenUsage(accumulatedTokenUsage)
                }
                // Usage from the first reply and the repair reply are merged, so a parse failure
                // still reports both requests.
                accumulatedTokenUsage = accumulatedTokenUsage.merge(repairCompletion.tokenUsage)
                rawResponse = repairCompletion.content
                // A second parse failure ends the step. There is no further round, and the thrown
                // error carries the combined usage of every request made so far.
                runCatching {
                    LocalAgentToolAction.parse(repairCompletion.content)
                }.getOrElse { repairError ->
                    throw repairError.withAccumulatedLocalModelTokenUsage(accumulatedTokenUsage)
                }
            }

            LocalAgentToolActionResponse(
                action = initialAction,
                rawContent = rawResponse,
                tokenUsage = accumulatedTokenUsage
            )
        }
    }

    /**
     * Runs a single model tool over visible input and previous tool output. With no callable model
     * it returns a canned reply shaped by the tool id; otherwise any request failure propagates
     * unchanged, with no retry.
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
                    reason = config.statusText
                )
            }

            // The system prompt tells the model to rely only on the visible input and previous
            // output and not to claim that external actions happened.
            val systemPrompt = """
                You are DalraVex's Android model tool.
                Execute the requested tool against only the visible input and previous tool output.
                Return concise Markdown or plain text. Do not claim external actions happened.
            """.trimIndent()
            // A null previousOutput leaves the "Previous output:" section empty rather than
            // omitting it.
            val userPrompt = """
                Tool id: $toolId

                Visible input:
                $sourceText

                Previous output:
                ${previousOutput ?: ""}
            """.trimIndent()

            // The source text doubles as the vision source, so image paths written in the visible
            // input are attached as images.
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
     * With no callable model, the caller's fallback Markdown is returned as is and usedMock is
     * set.
     */
    suspend fun refineDemoSkill(trace: DemoTraceSnapshot, fallbackMarkdown: String): LocalModelCompletion {
        // Builds replay evidence from the trace and asks the model to rewrite the rule-based seed
        // draft. Both the vision prompt and the text-only retry prompt are built before the call.
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = fallbackMarkdown,
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // Evidence is built once and reused for both prompt variants, so the first attempt and
            // the text retry describe the same trace.
            val evidence = trace.toDemoReplayEvidence()
            // Frames are embedded only when real image files exist and the provider accepts
            // images. The text retry caps action evidence at 10,000 characters and keeps the
            // 4,200-token budget.
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = demoSkillRefinementSystemPrompt(),
                userPrompt = demoSkillRefinementUserPrompt(
                    evidence = evidence,
                    fallbackMarkdown = fallbackMarkdown,
                    imagesAttached = evidence.visionSourceText().hasDemoVisionInput(config)
                ),
                maxTokens = 4_200,
                visionSourceText = evidence.visionSourceText(),
                textRetryUserPrompt = demoSkillRefinementUserPrompt(
                    evidence = evidence,
                    fallbackMarkdown = fallbackMarkdown,
                    actionEvidenceLimit = 10_000,
                    imagesAttached = false
                ),
                textRetryOpenAiTuning = DEMO_TEXT_RETRY_OPENAI_TUNING
            )
        }
    }

    /**
     * Merges one more demonstration into an existing skill. The first attempt allows 5,200 output
     * tokens; the text-only retry drops to 4,200 with the low-effort tuning. With no callable
     * model the caller's fallback Markdown comes back with usedMock set.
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
                    usedMock = true
                )
            }

            val evidence = trace.toDemoReplayEvidence()
            // The first attempt passes no OpenAI tuning, so reasoning and verbosity fields are
            // sent only on the text retry, and only for models that accept them.
            completeWithDemoVisionRetry(
                config = config,
                systemPrompt = additionalDemoMergeSystemPrompt(),
                userPrompt = additionalDemoMergeUserPrompt(
                    evidence = evidence,
                    markdown = markdown,
                    fallbackMarkdown = fallbackMarkdown,
                    imagesAttached = evidence.visionSourceText().hasDemoVisionInput(config)
                ),
                maxTokens = 5_200,
                visionSourceText = evidence.visionSourceText(),
                textRetryUserPrompt = additionalDemoMergeUserPrompt(
                    evidence = evidence,
                    markdown = markdown,
                    fallbackMarkdown = fallbackMarkdown,
                    actionEvidenceLimit = 10_000,
                    imagesAttached = false
                ),
                textRetryMaxTokens = 4_200,
                textRetryOpenAiTuning = DEMO_TEXT_RETRY_OPENAI_TUNING
            )
        }
    }

    /**
     * With no callable model, this returns empty content with usedMock set. Callers must treat
     * a blank plan as "no fast path".
     */
    suspend fun synthesizeLocalFastPathPlan(
        trace: DemoTraceSnapshot,
        markdown: String
    ): LocalModelCompletion {
        // Callers must handle three kinds of result: a fast path section, a NO_FAST_PATH line, or
        // blank content when no model is configured.
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = "",
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // The trace is converted to replay evidence here; the overload below accepts evidence
            // that has already been built.
            val evidence = trace.toDemoReplayEvidence()
            // Frame captions say images are attached only when at least one recorded image file
            // exists and the provider accepts images. This keeps the prompt's claims in line with
            // the request that is actually sent.
            val includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
            val userPrompt = localFastPathSynthesisUserPrompt(
                evidence = evidence,
                markdown = markdown,
                attachedFrameLines = evidence.visionFrameLines(includeVisionFrames)
            )
            // The text retry prompt is built before the first call so that its length can be
            // logged next to the vision prompt's length, even if no retry happens.
            val textRetryUserPrompt = localFastPathSynthesisTextRetryUserPrompt(evidence, markdown)
            // Logs counts and prompt sizes only, never the prompt text.
            logFastPathEvidenceProjection(evidence, userPrompt, textRetryUserPrompt)
            // The first attempt uses medium reasoning tuning with a 6,400-token budget. A text
            // retry uses repair tuning with 4,800 tokens. Without images there is no retry, and
            // any failure propagates.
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
     * Same flow as the trace overload, except that the caller supplies the evidence, so
     * toDemoReplayEvidence is not run again.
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
                    usedMock = true
                )
            }

            val includeVisionFrames = evidence.visionSourceText().hasDemoVisionInput(config)
            val userPrompt = localFastPathSynthesisUserPrompt(
                evidence = evidence,
                markdown = markdown,
                attachedFrameLines = evidence.visionFrameLines(includeVisionFrames)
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
     * Asks the model to repair a candidate fast path using the validator's findings. The reply is
     * a corrected section or a NO_FAST_PATH line.
     */
    suspend fun repairLocalFastPathPlan(
        evidence: DemoReplayEvidence,
        candidateSection: String,
        validationIssues: List<String>,
        skillMarkdown: String
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            // The not-callable reply uses the same NO_FAST_PATH prefix as a model refusal, so
            // callers can treat both the same way.
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = "NO_FAST_PATH: The configured model is not callable.",
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // The empty vision source means this request never carries images, even if the
            // evidence lists frame paths.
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
     * Asks for a bounded repair of one blocked step of a running plan. The reply must be a single
     * JSON action object.
     */
    suspend fun repairFastPathExecution(
        request: LocalFastPathRepairRequest
    ): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                // The mock reply has the same JSON shape as a model refusal, a final action whose
                // answer starts with NO_REPAIR, so one parser handles both.
                return@withContext LocalModelCompletion(
                    content = """{"action":"final","answer":"NO_REPAIR: model is not configured"}""",
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // maxActions is written into the system prompt as the ceiling on repair steps. The
            // small 900-token budget suits the one short JSON object the prompt asks for.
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
     * Asks for a cleaner version of a skill draft. With no callable model the input Markdown comes
     * back unchanged, marked as a mock.
     */
    suspend fun refineSkillMarkdown(markdown: String): LocalModelCompletion {
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = markdown,
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // Only the first 4,200 characters of the draft reach the model, and no images are
            // attached. A longer draft is therefore refined from a truncated copy.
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
     * With no callable model, the current Markdown is returned unchanged with usedMock set.
     */
    suspend fun improveSkillFromHistory(
        markdown: String,
        runs: List<SkillRunSummary>
    ): LocalModelCompletion {
        // Rewrites a skill from recent run outcomes. If the first reply is empty because of the
        // length limit, it retries once with a smaller prompt and a larger budget.
        return withContext(Dispatchers.IO) {
            val config = setupFormStore.load().toLocalModelConfig()
            if (!config.isCallable) {
                return@withContext LocalModelCompletion(
                    content = markdown,
                    providerLabel = config.providerLabel,
                    usedMock = true
                )
            }

            // Only the first five runs in the caller's order are used, so the caller decides which
            // runs count as most relevant.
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
            // The skill is truncated to 6,200 characters. Completed runs contribute short records
            // and every other run contributes the longer diagnostic record.
            val userPrompt = """
                Current SKILL.md:
                ${markdown.take(6_200)}

                Selected execution history:
                ${selectedRuns.joinToString("\n\n") { run -> run.toSkillImprovementEvidence() }}

                Update the SKILL.md so future runs can benefit from these outcomes.
            """.trimIndent()

            // Any failure other than an empty reply cut off by the length limit is rethrown from
            // the getOrElse branch.
            runCatching {
                completeWithPrompts(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    maxTokens = 5_600,
                    visionSourceText = ""
                )
            }.getOrElse { error ->
                if (!error.isLengthLimitedBlankAssistantContentError()) throw error
                // The retry shrinks the input to the compact excerpt and the first three runs as
                // one-line records, and raises the output budget from 5,600 to 7,200 tokens. A
                // failure of this retry propagates.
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
     * Every model request passes through here. visionSourceText defaults to the user prompt, so
     * image paths mentioned in the prompt are attached unless the caller passes an empty string.
     * openAiTuning has no effect on Anthropic requests.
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
        // Computed before the request so that both retry branches below apply only when images
        // were actually in play. A text-only request that fails or is truncated is never retried
        // here.
        val hasDemoVisionInput = visionSourceText.hasDemoVisionInput(config)
        // The catch branch retries only on errors that shouldRetryDemoWithoutVision accepts,
        // namely empty content, a socket timeout anywhere in the cause chain, or the specific 401
        // scope message. Every other error is rethrown.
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
            if (!hasDemoVisionInput || !error.shouldRetryDemoWithoutVision()) throw error
            // The log records both prompt lengths, for example "(48210 -> 9120 chars)", so the
            // size reduction of the text retry can be seen.
            Log.w(
                "LocalModelClient",
                "Demo vision request failed; retrying with compact text evidence " +
                    "(${userPrompt.length} -> ${textRetryUserPrompt.length} chars).",
                error
            )
            // This return leaves completeWithDemoVisionRetry directly from inside the inlined
            // getOrElse lambda. The retry result therefore skips the truncation check below and is
            // returned as is.
            return completeWithPrompts(
                config = config,
                systemPrompt = systemPrompt,
                userPrompt = textRetryUserPrompt,
                maxTokens = textRetryMaxTokens,
                visionSourceText = "",
                openAiTuning = textRetryOpenAiTuning
            )
        }
        // A successful reply is retried only when images were sent and the finish reason is
        // "length" or "max_tokens", in any case. Any other reason, or a null one, returns the
        // reply unchanged.
        if (!hasDemoVisionInput || result.finishReason?.isLengthLimitReason() != true) {
            return result
        }
        Log.w(
            "LocalModelClient",
            "Demo vision response was truncated; retrying with compact text evidence " +
                "(${userPrompt.length} -> ${textRetryUserPrompt.length} chars)."
        )
        // The second attempt is text-only, with the retry prompt and budget. It is returned even
        // if it is itself truncated, so there are at most two requests.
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
     * DeepSeek never counts as vision-capable. For the other providers, at least one extracted
     * path must point to an existing regular file. Whether that file can be decoded is not checked
     * here.
     */
    private fun String.hasDemoVisionInput(config: LocalModelConfig): Boolean {
        return when (config.provider) {
            LocalModelProvider.DeepSeek -> false
            LocalModelProvider.Anthropic,
            LocalModelProvider.OpenAi,
            LocalModelProvider.DalraVexBeta -> localImagePaths().any { File(it).isFile }
        }
    }

    private fun logFastPathEvidenceProjection(
        evidence: DemoReplayEvidence,
        userPrompt: String,
        textRetryUserPrompt: String
    ) {
        // Several evidence projections are computed only to log their sizes. This is extra work on
        // every fast path synthesis but does not change the prompt.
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
     * Serves complete(): the attachment records become a bulleted list in the prompt. They are
     * also joined into the vision source, so any line with an image path is attached as an image.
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
        // For OpenAI and the beta gateway, the model id decides between max_completion_tokens and
        // max_tokens. Every other provider always starts with max_tokens.
        val preferredTokenParameter = config.preferredOpenAiTokenParameter()
        // Attachments are compressed once, before the first attempt, so the fallback attempt
        // resends the same bytes without decoding the images again.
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
            // Only a rejected token-parameter name triggers the second attempt. It uses the other
            // name and is tried once; any error from it, including a second rejection, propagates.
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
        // Message order is the system prompt, then the filtered conversation history, then at most
        // one user message. When images are present, that user message holds text and image blocks
        // instead of a plain string.
        val payload = JSONObject()
            .put("model", config.model)
            .put(tokenParameter.apiName, maxTokens)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .putConversationHistory(conversationHistory)
                    .putUserMessageIfNotBlank(
                        content = userPrompt,
                        contentBlocks = visionAttachments.toOpenAiContentBlocks(userPrompt)
                    )
            )
        // reasoning_effort and verbosity are added only for gpt-5 models on OpenAI or the beta
        // gateway. Other models never receive these fields, even when tuning is passed.
        if (config.supportsOpenAiReasoningTuning()) {
            openAiTuning?.reasoningEffort?.let { payload.put("reasoning_effort", it) }
            openAiTuning?.verbosity?.let { payload.put("verbosity", it) }
        }

        // OpenAI-compatible endpoints authenticate with a Bearer token taken from the resolved
        // key. For the beta gateway this is the access token.
        val request = Request.Builder()
            .url(config.chatCompletionsUrl)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${config.apiKey}")
            .build()

        // use closes the response even on the throws below. A missing body reads as an empty
        // string, so the error message then shows nothing after the status code.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A 400 response counts as a parameter rejection only when the body mentions
                // "unsupported", the parameter that was sent, and one of the two token-parameter
                // names. This is what triggers the name fallback in the caller.
                if (
                    response.code == 400 &&
                    body.isUnsupportedTokenParameter(tokenParameter.apiName)
                ) {
                    throw UnsupportedTokenParameterException(tokenParameter.apiName)
                }
                // The message embeds up to 500 characters of the error body.
                // shouldRetryDemoWithoutVision searches that text for "HTTP 401", "missing_scope"
                // and "model.request".
                throw IOException("Model request failed with HTTP ${response.code}: ${body.take(500)}")
            }

            // A successful response whose body is not a JSON object throws JSONException here,
            // which propagates like any other failure.
            val json = JSONObject(body)
            val content = json.openAiCompatibleText()
            // Missing usage leaves tokenUsage null. When usage is present but carries no cost, a
            // cost is estimated from the pricing table for models that match it.
            val tokenUsage = json.optJSONObject("usage")
                ?.toRunTokenUsage()
                ?.withEstimatedCost(config)
            // Blank content is an error, but the exception keeps the usage. Its message, for
            // example "Model response did not include assistant content. finish_reason=length", is
            // matched as text by the retry checks, so rewording it changes retry behaviour.
            if (content.isBlank()) {
                val finishSummary = json.openAiCompatibleFinishReasonSummary()
                throw LocalModelResponseException(
                    "Model response did not include assistant content. $finishSummary".trim(),
                    tokenUsage = tokenUsage
                )
            }
            // The finish reason is kept on successful replies so that completeWithDemoVisionRetry
            // can detect truncation.
            return LocalModelCompletion(
                content = content,
                tokenUsage = tokenUsage,
                providerLabel = config.providerLabel,
                finishReason = json.openAiCompatibleFinishReason()
            )
        }
    }

    /**
     * Same role for Anthropic as the chat-completions overload above: the same system prompt,
     * prompt layout and 1,400-token budget.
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

    /**
     * There is no token-parameter fallback and no reasoning tuning on this path, because the
     * Messages format always uses max_tokens.
     */
    private fun completeAnthropic(
        config: LocalModelConfig,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        conversationHistory: List<LocalModelMessage> = emptyList(),
        visionSourceText: String = userPrompt
    ): LocalModelCompletion {
        val visionAttachments = config.visionAttachmentsFrom(visionSourceText)
        // The system prompt is a top-level field here rather than the first message, so messages
        // hold only history and the user turn.
        val payload = JSONObject()
            .put("model", config.model)
            .put("max_tokens", maxTokens)
            .put("system", systemPrompt)
            .put(
                "messages",
                JSONArray().putConversationHistory(conversationHistory).putUserMessageIfNotBlank(
                    content = userPrompt,
                    contentBlocks = visionAttachments.toAnthropicContentBlocks(userPrompt)
                )
            )

        // Authentication uses the x-api-key header, and the API version is pinned through the
        // anthropic-version header.
        val request = Request.Builder()
            .url(config.chatCompletionsUrl)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("x-api-key", config.apiKey)
            .header("anthropic-version", "2023-06-01")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Model request failed with HTTP ${response.code}: ${body.take(500)}")
            }

            val json = JSONObject(body)
            // Only blocks of type "text" count. Blocks of any other type are ignored, so a reply
            // with no text blocks counts as empty content.
            val content = json.optJSONArray("content").toAnthropicText()
            // Anthropic usage is read without a cost estimate, so these completions carry no cost
            // unless a merge adds one.
            val tokenUsage = json.optJSONObject("usage")?.toAnthropicRunTokenUsage()
            if (content.isBlank()) {
                // The stop reason is appended as "stop_reason=max_tokens" when present.
                // isLengthLimitedBlankAssistantContentError looks for exactly that text.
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
            // stop_reason serves as the finish reason, so completeWithDemoVisionRetry detects
            // "max_tokens" truncation the same way as "length".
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

// Matched against the model name by prefix; the first matching entry wins.
private val OPENAI_STANDARD_PRICING = listOf(
    LocalModelPricing("gpt-5.5-pro", 30.0, null, 180.0),
    LocalModelPricing("gpt-5.5", 5.0, 0.5, 30.0),
    LocalModelPricing("gpt-5.4-mini", 0.75, 0.075, 4.5),
    LocalModelPricing("gpt-5.4-nano", 0.2, 0.02, 1.25),
    LocalModelPricing("gpt-5.4-pro", 30.0, null, 180.0),
    LocalModelPricing("gpt-5.4", 2.5, 0.25, 15.0),
    LocalModelPricing("gpt-5.3-codex", 1.75, 0.175, 14.0),
    LocalModelPricing("chat-latest", 5.0, 0.5, 30.0)
)

private const val MAX_HISTORY_IMPROVEMENT_RUNS = 5

private const val TOUCH_ACTION_PAIR_WINDOW_MS = 750L

private const val VISUAL_TOUCH_FRAME_ASSOCIATION_TOLERANCE_MS = 350L

private const val UNRETAINED_POST_ACTION_TYPE = "unretained"

/**
 * Used for the first fast path synthesis attempt. Its fields reach the payload only when
 * supportsOpenAiReasoningTuning is true for the configured model.
 */
internal val FAST_PATH_OPENAI_TUNING = OpenAiRequestTuning("medium", "low")

/**
 * Shared by the fast path text retry and the fast path repair request.
 */
internal val FAST_PATH_REPAIR_OPENAI_TUNING = OpenAiRequestTuning("low", "low")

/**
 * Used only for the bounded execution-repair request.
 */
internal val FAST_PATH_EXECUTION_REPAIR_OPENAI_TUNING = OpenAiRequestTuning("low", "low")

/**
 * Used by the text retries of refineDemoSkill and mergeDemoIntoSkill.
 */
internal val DEMO_TEXT_RETRY_OPENAI_TUNING = OpenAiRequestTuning("low", "low")

private const val FAST_PATH_TEXT_RETRY_EVENT_CHARS = 4_000

private const val FAST_PATH_TEXT_RETRY_ACTION_CHARS = 10_000

private const val DEMO_TEXT_RETRY_ACTION_CHARS = 10_000

private const val DEMO_PROMPT_SNAPSHOT_CHAR_LIMIT = 1_600

private const val MAX_DEMO_PROMPT_TIMELINE_SNAPSHOTS = 20

private const val MAX_DEMO_PROMPT_TRANSITIONS = 10

private const val FAST_PATH_REPAIR_MAX_TOKENS = 4_200

private const val AGENT_ACTION_MAX_TOKENS = 1_400

private const val AGENT_ACTION_LENGTH_RETRY_MAX_TOKENS = 2_800

private const val FAST_PATH_TEXT_RETRY_MAX_TOKENS = 4_800

private const val FAST_PATH_MAX_TOKENS = 6_400

private const val FAST_PATH_EXECUTION_REPAIR_MAX_TOKENS = 900

private const val DEMO_MERGE_TEXT_RETRY_MAX_TOKENS = 4_200

private const val MAX_VISION_IMAGE_DIMENSION = 1_536

private const val MIN_VISION_IMAGE_DIMENSION = 384

private const val MAX_VISION_IMAGE_BYTES = 5 * 1024 * 1024

private const val MAX_VISION_TOTAL_BYTES = 10 * 1024 * 1024

private const val DEMO_TEXT_INPUT_CLUSTER_GAP_MS = 5_000L

private const val DEMO_TEXT_INPUT_FOCUS_WINDOW_MS = 5_000L

private const val MAX_DEMO_PACKET_CANDIDATES = 10

private const val MAX_DEMO_PRE_TEXT_CANDIDATES_PER_CLUSTER = 12

private const val MAX_DEMO_TRACE_DIGEST_CLUSTERS = 6

/**
 * Completed runs without fallback or error are described briefly. Every other run gets the
 * diagnostic record, which carries more fields and longer limits.
 */
internal fun SkillRunSummary.toSkillImprovementEvidence(): String {
    if (isSuccessfulImprovementSample()) {
        return toSuccessfulSkillImprovementEvidence()
    }
    return toDiagnosticSkillImprovementEvidence()
}

/**
 * The status line is fixed to "completed" because this path is reached only for samples that pass
 * isSuccessfulImprovementSample.
 */
private fun SkillRunSummary.toSuccessfulSkillImprovementEvidence(): String = buildString {
    // Each optional field is trimmed and skipped when blank. Request and outcome are cut to 260
    // characters and the fingerprint to 520.
    appendLine("- runId: $runId")
    appendLine("- status: completed")
    userText
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- user request: ${it.take(260)}") }
    contextFingerprint
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- reusable context fingerprint: ${it.take(520)}") }
    resultSummary
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- outcome summary: ${it.take(260)}") }
}.trim()

/**
 * Diagnostic records keep timing, last step and error text. The error field has the largest limit,
 * 900 characters.
 */
private fun SkillRunSummary.toDiagnosticSkillImprovementEvidence(): String = buildString {
    appendLine("- runId: $runId")
    appendLine("- status: ${status.name.lowercase()}")
    startedAt?.let { appendLine("- startedAt: $it") }
    userText
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- user request: ${it.take(500)}") }
    currentStep
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- last step: ${it.take(280)}") }
    resultSummary
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- result: ${it.take(500)}") }
    errorSummary
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- error: ${it.take(900)}") }
    contextFingerprint
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { appendLine("- context fingerprint: ${it.take(700)}") }
    // The runtime note is added only when it differs from both the result and the error summary,
    // so the same text is not listed twice.
    message
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.takeIf { it != resultSummary && it != errorSummary }
        ?.let { appendLine("- runtime note: ${it.take(520)}") }
    // Adds a fallback line only when fallbackRequired is true; otherwise nothing is written for
    // it.
    if (fallbackRequired) {
        appendLine("- fallback: required")
    }
}.trim()

/**
 * Builds one line per run, such as "- failed request=... error=...", for the compact retry prompt.
 * Every field has a small cap of 160 to 260 characters.
 */
internal fun SkillRunSummary.toCompactSkillImprovementEvidence(): String = buildString {
    val statusLabel = status.name.lowercase()
    append("- ").append(statusLabel)
    userText
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { append(" request=").append(it.take(240)) }
    resultSummary
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { append(" result=").append(it.take(260)) }
    errorSummary
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { append(" error=").append(it.take(260)) }
    contextFingerprint
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { append(" context=").append(it.take(260)) }
    currentStep
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { append(" step=").append(it.take(160)) }
}.trim()

/**
 * All three conditions must hold. For example, a completed run that needed fallback is treated as
 * diagnostic, not as a success.
 */
private fun SkillRunSummary.isSuccessfulImprovementSample(): Boolean =
    status == SkillRunStatus.Completed &&
        !fallbackRequired &&
        errorSummary.isNullOrBlank()

internal fun String.toSkillImprovementCompactExcerpt(): String {
    // Trailing spaces are trimmed but leading indentation is kept. A line therefore matches only
    // when the frontmatter key, heading or "- " bullet starts at column zero; an indented bullet
    // is dropped.
    val important = lineSequence()
        .map { it.trimEnd() }
        .filter { line ->
            line.startsWith("---") ||
                line.startsWith("name:", ignoreCase = true) ||
                line.startsWith("description:", ignoreCase = true) ||
                line.startsWith("status:", ignoreCase = true) ||
                line.startsWith("risk:", ignoreCase = true) ||
                line.startsWith("scope:", ignoreCase = true) ||
                line.startsWith("## Overview", ignoreCase = true) ||
                line.startsWith("## Execution", ignoreCase = true) ||
                line.startsWith("## Local Fast Path Plan", ignoreCase = true) ||
                line.startsWith("## Repair", ignoreCase = true) ||
                line.startsWith("## Validation", ignoreCase = true) ||
                line.startsWith("- ")
        }
        .take(90)
        .joinToString("\n")
        .trim()
    // If no line matches, the first 3,200 characters are used instead. Either way the excerpt is
    // capped at 4,200 characters.
    return important.ifBlank { take(3200) }.take(4200)
}

internal fun LocalModelConfig.preferredOpenAiTokenParameter(): OpenAiTokenParameter {
    // Only OpenAI and the beta gateway choose by model id. DeepSeek always gets max_tokens, and
    // Anthropic never reaches this function.
    if (
        provider != LocalModelProvider.DalraVexBeta &&
        provider != LocalModelProvider.OpenAi
    ) return OpenAiTokenParameter.MaxTokens
    // The model id is lowercased before matching, so "GPT-5-mini" selects max_completion_tokens
    // and "gpt-4o" selects max_tokens.
    return if (model.prefersMaxCompletionTokens()) {
        OpenAiTokenParameter.MaxCompletionTokens
    } else {
        OpenAiTokenParameter.MaxTokens
    }
}

/**
 * A plain prefix test: any id that starts with "o1", "o3" or "o4" matches, whatever follows.
 */
private fun String.prefersMaxCompletionTokens(): Boolean {
    val normalized = lowercase()
    return normalized.startsWith("gpt-5") ||
        normalized.startsWith("o1") ||
        normalized.startsWith("o3") ||
        normalized.startsWith("o4")
}

/**
 * Tuning fields are sent only for model ids beginning with "gpt-5", in any case, on OpenAI or the
 * beta gateway.
 */
internal fun LocalModelConfig.supportsOpenAiReasoningTuning(): Boolean {
    if (
        provider != LocalModelProvider.DalraVexBeta &&
        provider != LocalModelProvider.OpenAi
    ) return false
    return model.lowercase().startsWith("gpt-5")
}

/**
 * All clauses must match, case-insensitively. For example, the body "Unsupported parameter:
 * 'max_tokens'" checked for "max_tokens" returns true.
 */
internal fun String.isUnsupportedTokenParameter(parameter: String): Boolean =
    contains("unsupported", ignoreCase = true) &&
        contains(parameter, ignoreCase = true) &&
        (contains("max_tokens", ignoreCase = true) ||
            contains("max_completion_tokens", ignoreCase = true))

/**
 * Maps the saved setup form into the provider, model id, key, endpoint and status used by every
 * request.
 */
private fun SetupFormUiState.toLocalModelConfig(): LocalModelConfig {
    val provider = appModelProvider
    val rawModel = appModelId.trim()
    // The beta gateway uses the gateway access token only while it is usable; otherwise the key
    // becomes empty. Every other provider uses the saved API key. The result is trimmed either
    // way.
    val apiKey = when (provider) {
        LocalModelProvider.DalraVexBeta ->
            gatewayAccessToken.takeIf { isGatewayAccessUsable(it, gatewayAccessTokenExpiresAt) }
                .orEmpty()

        else -> appApiKey
    }.trim()
    // A provider-style prefix such as "openai/" is stripped from the typed id, and a blank id
    // falls back to the provider default. For example "openai/gpt-5" becomes "gpt-5" for OpenAI.
    val model = when (provider) {
        LocalModelProvider.DalraVexBeta -> rawModel.removePrefix("openai/")
            .ifBlank { LocalModelProvider.DalraVexBeta.defaultModel }

        LocalModelProvider.OpenAi -> rawModel.removePrefix("openai/").ifBlank {
            LocalModelProvider.OpenAi.defaultModel.removePrefix("openai/")
        }

        LocalModelProvider.DeepSeek -> rawModel.removePrefix("deepseek/").ifBlank {
            LocalModelProvider.DeepSeek.defaultModel.removePrefix("deepseek/")
        }

        LocalModelProvider.Anthropic -> rawModel.removePrefix("anthropic/").ifBlank {
            LocalModelProvider.Anthropic.defaultModel.removePrefix("anthropic/")
        }
    }
    // The endpoint is fixed per provider and cannot be overridden from the form. Anthropic points
    // at its Messages path rather than a chat-completions path.
    val baseUrl = when (provider) {
        LocalModelProvider.DalraVexBeta ->
            dalraVexGatewayUrl(
                baseUrl = "https://api.companion.example",
                path = "/v1/chat/completions",
            )
        LocalModelProvider.OpenAi -> "https://api.openai.com/v1/chat/completions"
        LocalModelProvider.DeepSeek -> "https://api.deepseek.com/v1/chat/completions"
        LocalModelProvider.Anthropic -> "https://api.anthropic.com/v1/messages"
    }
    // Checks run in order, and the first failing one sets the text. A beta setup with a blank
    // token reports "invitation required", a non-blank but unusable token reports "access
    // expired", and only after that are the key and model checked.
    val status = when {
        provider == LocalModelProvider.DalraVexBeta &&
            !isGatewayAccessUsable(
                accessToken = gatewayAccessToken,
                expiresAt = gatewayAccessTokenExpiresAt,
            ) -> if (gatewayAccessToken.isBlank()) {
            "Companion Beta invitation required"
        } else {
            "Companion Beta access expired"
        }
        apiKey.isBlank() -> "${provider.label} API key missing"
        model.isBlank() -> "Model id missing"
        else -> "${provider.label} configured"
    }
    return LocalModelConfig(
        provider = provider,
        providerLabel = provider.label,
        model = model,
        apiKey = apiKey,
        chatCompletionsUrl = baseUrl,
        statusText = status,
    )
}

private fun JSONObject.toRunTokenUsage(): RunTokenUsage? {
    // When no request count is reported it defaults to 1, so each parsed response counts as one
    // request.
    val requestCount = optionalLong("requestCount") ?: optionalLong("request_count") ?: 1L
    // Field names are tried in order across camelCase, snake_case and provider-specific spellings.
    // The first present, non-negative number wins.
    val inputTokens = optionalLong("inputTokens")
        ?: optionalLong("input_tokens")
        ?: optionalLong("promptTokens")
        ?: optionalLong("prompt_tokens")
        ?: optionalLong("input")
    val outputTokens = optionalLong("outputTokens")
        ?: optionalLong("output_tokens")
        ?: optionalLong("completionTokens")
        ?: optionalLong("completion_tokens")
        ?: optionalLong("output")
    // When no total is reported, input plus output is used; for example 1,200 input and 300 output
    // give 1,500. With neither present the total stays null.
    val totalTokens = optionalLong("totalTokens")
        ?: optionalLong("total_tokens")
        ?: optionalLong("total")
        ?: listOfNotNull(inputTokens, outputTokens).takeIf { it.isNotEmpty() }?.sum()
    // Cached tokens may be top-level or nested under either prompt_tokens_details or
    // input_tokens_details.
    val cachedTokens = optionalLong("cachedTokens")
        ?: optionalLong("cached_tokens")
        ?: optionalLong("cacheRead")
        ?: optionalLong("cache_read")
        ?: optJSONObject("prompt_tokens_details")?.optionalLong("cached_tokens")
        ?: optJSONObject("input_tokens_details")?.optionalLong("cached_tokens")
    val reasoningTokens = optionalLong("reasoningTokens")
        ?: optionalLong("reasoning_tokens")
        ?: optJSONObject("completion_tokens_details")?.optionalLong("reasoning_tokens")
        ?: optJSONObject("output_tokens_details")?.optionalLong("reasoning_tokens")
    // Cost may be a number or a numeric string, and a leading "$" is stripped. A cost object
    // contributes its "total" field.
    val estimatedCostUsd = optionalDouble("estimatedCostUsd")
        ?: optionalDouble("estimated_cost_usd")
        ?: optionalDouble("estimatedCost")
        ?: optionalDouble("estimated_cost")
        ?: optionalDouble("costUsd")
        ?: optionalDouble("cost_usd")
        ?: optJSONObject("cost")?.optionalDouble("total")
        ?: optionalDouble("cost")
    // A numeric cost is formatted by formatEstimatedCost. Otherwise the first non-blank text cost
    // field is kept verbatim.
    val estimatedCost = estimatedCostUsd?.formatEstimatedCost()
        ?: optionalText("estimatedCost")
        ?: optionalText("estimated_cost")
        ?: optionalText("cost")
        ?: optionalText("costUsd")
        ?: optionalText("cost_usd")
    // When not a single usage field is present, the result is null rather than an all-null object,
    // so callers can tell that usage is missing.
    return if (
        inputTokens == null &&
        outputTokens == null &&
        totalTokens == null &&
        cachedTokens == null &&
        reasoningTokens == null &&
        estimatedCost == null &&
        estimatedCostUsd == null
    ) {
        null
    } else {
        RunTokenUsage(
            requestCount = requestCount,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            totalTokens = totalTokens,
            cachedTokens = cachedTokens,
            reasoningTokens = reasoningTokens,
            estimatedCost = estimatedCost,
            estimatedCostUsd = estimatedCostUsd,
        )
    }
}

/**
 * Only input and output tokens are read, so cache counts in Anthropic usage are not carried. The
 * request count is fixed at 1.
 */
private fun JSONObject.toAnthropicRunTokenUsage(): RunTokenUsage {
    val inputTokens = optionalLong("input_tokens")
    val outputTokens = optionalLong("output_tokens")
    return RunTokenUsage(
        requestCount = 1,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        totalTokens = listOfNotNull(inputTokens, outputTokens).takeIf { it.isNotEmpty() }?.sum(),
    )
}

/**
 * A missing content array gives an empty string, which the caller treats as a blank reply.
 */
private fun JSONArray?.toAnthropicText(): String {
    if (this == null) return ""
    return (0 until length())
        .mapNotNull { index -> optJSONObject(index) }
        .filter { it.optString("type") == "text" }
        .mapNotNull { it.optString("text").takeIf(String::isNotBlank) }
        .joinToString(separator = "\n\n")
        .trim()
}

private fun JSONObject.openAiCompatibleText(): String {
    // The first choice's message is tried first, then its legacy "text" field. The message content
    // may be a string, an array of parts, or absent.
    optJSONArray("choices")?.optJSONObject(0)?.let { choice ->
        // A present message wins even when its content is blank.
        (
            choice.optJSONObject("message")?.messageContentText()
                ?: choice.optString("text").takeIf(String::isNotBlank)
            )?.let { return it.trim() }
    }
    // Top-level output_text and an output array are checked only when there is no first choice to
    // read from.
    optString("output_text").takeIf(String::isNotBlank)?.let { return it.trim() }
    optJSONArray("output")?.toOpenAiOutputText()?.takeIf(String::isNotBlank)?.let { return it }
    return ""
}

/**
 * For {"status":"incomplete"} with no choices, both parts come from the same field:
 * "finish_reason=incomplete, status=incomplete".
 */
private fun JSONObject.openAiCompatibleFinishReasonSummary(): String {
    val finishReason = openAiCompatibleFinishReason().orEmpty()
    val status = optString("status")
    val parts = buildList {
        if (finishReason.isNotBlank()) add("finish_reason=$finishReason")
        if (status.isNotBlank()) add("status=$status")
    }
    return parts.joinToString(", ").ifBlank { "" }
}

/**
 * The first choice's finish_reason is preferred. Otherwise the top-level status is used, and null
 * means neither is present.
 */
private fun JSONObject.openAiCompatibleFinishReason(): String? {
    optJSONArray("choices")?.optJSONObject(0)?.let { choice ->
        choice.optString("finish_reason").takeIf(String::isNotBlank)?.let { return it }
    }
    optString("status").takeIf(String::isNotBlank)?.let { return it }
    return null
}

/**
 * "length" is the chat-completions truncation reason and "max_tokens" the Messages stop reason.
 * Both match case-insensitively.
 */
private fun String.isLengthLimitReason(): Boolean =
    equals("length", ignoreCase = true) || equals("max_tokens", ignoreCase = true)

/**
 * A content value that is neither a string nor an array, including JSON null, falls through to the
 * message's own "text" field.
 */
private fun JSONObject.messageContentText(): String =
    when (val content = opt("content")) {
        is String -> content.trim()
        is JSONArray -> content.toOpenAiContentArrayText()
        else -> optString("text").trim()
    }

/**
 * Each output item contributes both its content array text and its own text field when each is
 * non-blank. The pieces are joined with blank lines.
 */
private fun JSONArray?.toOpenAiOutputText(): String {
    if (this == null) return ""
    return (0 until length())
        .mapNotNull { index -> optJSONObject(index) }
        .flatMap { item ->
            listOfNotNull(
                item.optJSONArray("content").toOpenAiContentArrayText().takeIf(String::isNotBlank),
                item.optString("text").takeIf(String::isNotBlank),
            )
        }
        .joinToString(separator = "\n\n")
        .trim()
}

/**
 * Each part contributes both its "text" and its "content" field when non-blank, in that order.
 */
private fun JSONArray?.toOpenAiContentArrayText(): String {
    if (this == null) return ""
    return (0 until length())
        .mapNotNull { index -> optJSONObject(index) }
        .flatMap { part ->
            listOfNotNull(
                part.optString("text").takeIf(String::isNotBlank),
                part.optString("content").takeIf(String::isNotBlank),
            )
        }
        .joinToString(separator = "\n\n")
        .trim()
}

/**
 * Matches the wording thrown by both response parsers. Changing that wording stops every retry
 * that depends on this check.
 */
private fun Throwable.isBlankAssistantContentError(): Boolean =
    message?.contains("did not include assistant content", ignoreCase = true) == true

/**
 * Returns true for three cases: an empty reply, a SocketTimeoutException anywhere in the cause
 * chain, or a 401 whose combined chain messages mention both "missing_scope" and "model.request".
 */
fun Throwable.shouldRetryDemoWithoutVision(): Boolean {
    if (isBlankAssistantContentError()) return true
    val causeChain = generateSequence(this) { it.cause }.toList()
    if (causeChain.any { it is SocketTimeoutException }) return true
    val messages = causeChain.mapNotNull { it.message }.joinToString(separator = "\n")
    return messages.contains("HTTP 401", ignoreCase = true) &&
        messages.contains("missing_scope", ignoreCase = true) &&
        messages.contains("model.request", ignoreCase = true)
}

/**
 * Only this throwable's own message is checked, not its causes. The wrapper built by
 * withAccumulatedLocalModelTokenUsage keeps the original message, so the check still works after
 * wrapping.
 */
private fun Throwable.isLengthLimitedBlankAssistantContentError(): Boolean =
    isBlankAssistantContentError() &&
        (
            message?.contains("finish_reason=length", ignoreCase = true) == true ||
                message?.contains("stop_reason=max_tokens", ignoreCase = true) == true
            )

/**
 * Walks the cause chain and returns the usage of the first LocalModelResponseException found, or
 * null when there is none.
 */
fun Throwable.localModelTokenUsageOrNull(): RunTokenUsage? =
    generateSequence(this) { it.cause }
        .filterIsInstance<LocalModelResponseException>()
        .firstOrNull()
        ?.tokenUsage

/**
 * Qualities are tried from highest to lowest, and the first encoding within the byte budget is
 * used.
 */
private val VISION_JPEG_QUALITIES = intArrayOf(85, 72, 60, 48, 36)

/**
 * For example, accumulated usage of 1,000 tokens plus 400 tokens already attached to the error
 * gives a wrapper reporting 1,400. When both are null the original throwable is returned
 * unchanged.
 */
fun Throwable.withAccumulatedLocalModelTokenUsage(
    accumulatedUsage: RunTokenUsage?
): Throwable {
    val totalUsage = accumulatedUsage.merge(localModelTokenUsageOrNull()) ?: return this
    return LocalModelResponseException(message ?: javaClass.simpleName, totalUsage, this)
}

/**
 * Returns null when the key is missing, when its value is JSON null, or when it is negative, so a
 * missing count is never mistaken for zero.
 */
private fun JSONObject.optionalLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name).takeIf { it >= 0L } else null

/**
 * "$0.0123" parses to 0.0123. NaN, infinite and negative values, and strings that are not numbers,
 * all become null.
 */
private fun JSONObject.optionalDouble(name: String): Double? =
    if (has(name) && !isNull(name)) {
        when (val value = opt(name)) {
            is Number -> value.toDouble()
            is String -> value.trim().removePrefix("$").toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it >= 0.0 }
    } else {
        null
    }

/**
 * Returns null when the key is missing or its value is blank after trimming.
 */
private fun JSONObject.optionalText(name: String): String? =
    optString(name).trim().takeIf { has(name) && it.isNotBlank() }

/**
 * Only user and assistant roles are forwarded, so system or tool turns in the history are dropped.
 * Content is trimmed, and blank messages are skipped without ending the loop.
 */
internal fun JSONArray.putConversationHistory(messages: List<LocalModelMessage>): JSONArray {
    messages.forEach { message ->
        val role = message.role.normalizedConversationRole() ?: return@forEach
        val content = message.content.trim().ifBlank { return@forEach }
        put(
            JSONObject()
                .put("role", role)
                .put("content", content)
        )
    }
    return this
}

/**
 * Content blocks take priority over plain text. The block builders already put the trimmed text
 * inside the blocks, so the text is not sent twice.
 */
internal fun JSONArray.putUserMessageIfNotBlank(
    content: String,
    contentBlocks: JSONArray? = null
): JSONArray {
    val normalizedContent = content.trim()
    if (contentBlocks != null && contentBlocks.length() > 0) {
        put(
            JSONObject()
                .put("role", "user")
                .put("content", contentBlocks)
        )
        return this
    }
    // With no blocks and blank text, no user message is added, and the request ends with the last
    // history turn.
    if (normalizedContent.isNotBlank()) {
        put(
            JSONObject()
                .put("role", "user")
                .put("content", normalizedContent)
        )
    }
    return this
}

/**
 * DeepSeek, and any other provider outside the three listed, receives no images, however many
 * paths the text contains.
 */
internal fun LocalModelConfig.visionAttachmentsFrom(sourceText: String): List<LocalVisionAttachment> {
    if (
        provider !in setOf(
            LocalModelProvider.DalraVexBeta,
            LocalModelProvider.OpenAi,
            LocalModelProvider.Anthropic
        )
    ) {
        return emptyList()
    }

    // The total budget of 10,485,760 bytes is shared across all candidate paths, with at most
    // 5,242,880 bytes per image; for example, three paths get 3,495,253 bytes each. An image that
    // cannot fit its share is logged and dropped, and its share is not given to the others.
    return buildVisionAttachmentSpecs(
        sourceText = sourceText,
        totalByteLimit = 10_485_760,
        perImageByteLimit = 5_242_880
    ).mapNotNull { specification ->
        specification.path.toVisionAttachment(maxBytes = specification.maxBytes).also { attachment ->
            if (attachment == null) {
                Log.w("LocalModelClient", "Unable to prepare vision attachment without exceeding its shared byte budget: ${specification.path}")
            }
        }
    }
}

/**
 * Every candidate path gets the same byte budget, whether or not the file exists. For example,
 * four paths with a total of 10,485,760 bytes give 2,621,440 bytes each.
 */
fun buildVisionAttachmentSpecs(
    sourceText: String,
    totalByteLimit: Int,
    perImageByteLimit: Int
): List<LocalVisionAttachmentSpec> {
    val candidatePaths = sourceText.localImagePaths()
    // An empty path list or a non-positive limit gives no specs instead of dividing by zero or
    // producing negative budgets.
    if (candidatePaths.isEmpty() || totalByteLimit <= 0 || perImageByteLimit <= 0) {
        return emptyList()
    }

    // The total budget is split evenly, but no image may exceed the per-image limit.
    val perImageBudget = (totalByteLimit / candidatePaths.size)
        .coerceAtMost(perImageByteLimit)
    return candidatePaths.map { path ->
        LocalVisionAttachmentSpec(path = path, maxBytes = perImageBudget)
    }
}

/**
 * The reminder is returned only when the text contains a recognisable image path. Otherwise the
 * result is empty, and no user message may be sent.
 */
internal fun String.visionReminderPrompt(): String {
    return if (localImagePaths().isEmpty()) {
        ""
    } else {
        "The shared image attachment(s) are included as vision input. Use them directly for visual understanding when needed."
    }
}

/**
 * Two patterns are combined. "local path:" captures the rest of the line whatever the extension. A
 * bare absolute path must end in an image extension and be preceded by whitespace or the start of
 * the text, and followed by whitespace or the end.
 */
internal fun String.localImagePaths(): List<String> {
    val explicitPathPattern = Regex(
        pattern = "local path:\\s*([^\\n\\r]+)",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    val absolutePathPattern = Regex(
        pattern = "(?:^|\\s)(/[^\\n\\r,]+?\\.(?:png|jpe?g|webp|gif|bmp))(?:\\s|$)",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    // Explicit paths come before bare ones and duplicates are removed keeping first order. For
    // example, "Local path: /a/b.png." yields "/a/b.png" once, even though both patterns find it.
    return (
        explicitPathPattern.findAll(this).mapNotNull { match -> match.groups[1]?.value?.trim() } +
            absolutePathPattern.findAll(this).mapNotNull { match -> match.groups[1]?.value?.trim() }
        )
        .map { it.trimEnd('.', ',', ';', ')', ']') }
        .distinct()
        .toList()
}

private fun String.toVisionAttachment(maxBytes: Int): LocalVisionAttachment? {
    // A zero or negative budget returns null straight away, and the caller logs that the image was
    // dropped.
    if (maxBytes <= 0) return null

    val file = File(this)
    if (!file.exists() || !file.isFile) return null

    // The image is always re-encoded, so the media type is always "image/jpeg", whatever the
    // source format.
    val (data, mimeType) = file.toCompressedVisionBytes(maxBytes = maxBytes) ?: return null
    // The per-image ceiling of 5,242,880 bytes is checked again here independently of maxBytes, so
    // a larger budget from a caller still cannot yield a bigger image.
    if (data.isEmpty() || data.size > maxBytes || data.size > 5_242_880) return null

    // NO_WRAP keeps the base64 text on one line, which the data URL and the Messages image source
    // both embed directly.
    return LocalVisionAttachment(
        path = file.absolutePath,
        mediaType = mimeType,
        base64 = Base64.encodeToString(data, Base64.NO_WRAP)
    )
}

private fun File.toCompressedVisionBytes(maxBytes: Int): Pair<ByteArray, String>? {
    // The first decode reads only the dimensions. A file Android cannot decode reports
    // non-positive dimensions and returns null.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(absolutePath, bounds)
    val sourceWidth = bounds.outWidth
    val sourceHeight = bounds.outHeight
    if (sourceWidth <= 0 || sourceHeight <= 0) return null

    // The long edge starts at the smaller of 1,536 and the source's own long edge, so small images
    // are never upscaled.
    var targetLongEdge = minOf(
        1536,
        maxOf(sourceWidth, sourceHeight)
    )

    // Each round tries every quality at the current size. If none fits, the size shrinks to three
    // quarters. For example, 1,536 goes to 1,152, 864, 648, 486 and then 384, where 486 × 3 / 4 =
    // 364 is raised to the 384 floor.
    while (true) {
        val bitmap = decodeVisionBitmap(targetLongEdge) ?: return null
        // The finally block recycles each decoded bitmap before the next size is tried or the
        // bytes are returned, so only one full bitmap is held at a time.
        try {
            val encoded = VISION_JPEG_QUALITIES.asList()
                .firstNotNullOfOrNull { quality ->
                    bitmap.toJpegBytes(quality).takeIf { it.size <= maxBytes }
                }
            if (encoded != null) {
                return encoded to "image/jpeg"
            }
        } finally {
            bitmap.recycle()
        }

        // Once a 384-pixel attempt, or a smaller original, still does not fit, the image is given
        // up and null is returned.
        if (targetLongEdge <= 384) {
            return null
        }
        targetLongEdge = maxOf(
            384,
            targetLongEdge * 3 / 4
        )
    }
}

/**
 * Decodes the file at reduced size with a power-of-two sample, then scales it so the long edge
 * equals the target exactly.
 */
private fun File.decodeVisionBitmap(targetLongEdge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(absolutePath, bounds)
    val width = bounds.outWidth
    val height = bounds.outHeight
    if (width <= 0 || height <= 0) return null

    var sampleSize = 1
    // The sample doubles while either side is more than twice the target. For example, 4,000 ×
    // 3,000 with a target of 1,536 stops at a sample of 2, decoding 2,000 × 1,500.
    while (width / sampleSize > targetLongEdge * 2 || height / sampleSize > targetLongEdge * 2) {
        sampleSize *= 2
    }

    val sampled = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val source = BitmapFactory.decodeFile(absolutePath, sampled) ?: return null
    val longEdge = maxOf(source.width, source.height)
    // A bitmap already within the target is returned as decoded, without scaling.
    if (longEdge <= targetLongEdge) return source

    // Continuing the example, a scale of 0.768 turns 2,000 × 1,500 into 1,536 × 1,152. Each side
    // is kept at least one pixel.
    val scale = targetLongEdge.toFloat() / longEdge.toFloat()
    return Bitmap.createScaledBitmap(
        source,
        (source.width * scale).roundToInt().coerceAtLeast(1),
        (source.height * scale).roundToInt().coerceAtLeast(1),
        true
    ).also { resized ->
        if (resized !== source) {
            source.recycle()
        }
    }
}

/**
 * Encodes the whole bitmap into memory at the given quality; the caller compares the size with its
 * byte budget.
 */
private fun Bitmap.toJpegBytes(quality: Int): ByteArray {
    val output = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, output)
    return output.toByteArray()
}

/**
 * Static instructions for the first skill draft. They forbid the fast path headings that
 * localFastPathSynthesisSystemPrompt asks for, so fast paths come only from the separate synthesis
 * request.
 */
internal fun demoSkillRefinementSystemPrompt(): String = """
You turn a short Android Accessibility demonstration into a reusable DalraVex SKILL.md draft.

Return only SKILL.md Markdown. Do not wrap it in code fences. Do not include analysis or apologies.

Requirements:
- The user goal may be intentionally blank. In that case, infer the concrete reusable task, object, inputs, and completion condition from the ordered trace and screenshots. Replace placeholder identities such as "Recorded Android Demo" with a specific skill name and purpose whenever the evidence supports one.
- Keep YAML frontmatter with: name, description, status, risk, scope, source, tags, capabilities, privacyUsage, appPackage, and appPackages.
- Use `status: draft` and `source: demo`. Never upgrade a newly recorded demo to tested or trusted; runtime outcomes must establish that separately. Use `scope: app` for one-app demos and `scope: scenario` for multi-app workflows.
- Position the skill as reusable task knowledge for similar scenarios, not as a single macro or exact replay.
- The core skill must help the agent reason, inspect, adapt, and repair without a fast path replay.
- A separate reliability pass generates and audits structured fast paths after this draft. Do not include `## Local Fast Path Plan`, `## Local Fast Paths`, or `## Suggested Fast Path` in this response.
- Prefer semantic workflow steps over raw event logs.
- Use the UI transition trace to infer what each user action changed on screen, such as opening an editor or waiting for a new screen after a tap.
- Use the UI snapshot timeline when event logs miss a touch; infer the visible states the user moved through.
- Treat the final external app state as the point where the demonstration ended, not as an action and not automatically as proof of completion. Never add navigation back to DalraVex or a stop-recording action to the skill.
- When screenshot frames are attached as vision input, treat them as an ordered visual timeline. Use them to recover icon-only controls, modal menus, and screen transitions that Accessibility did not expose.
- Use the trace induction digest before raw logs. It summarizes text input clusters and visible pre-text-entry candidates that may be missing from Accessibility click events.
- Use action-centered evidence packets as the main source for step order: each packet shows the human action, nearby controls before/after, coordinates, and visual frames.
- When a text input cluster has pre_text_input_action_candidates, preserve the relevant entry/menu action before the matching `type_parameter` step. Do not skip it just because the recorded Accessibility events start at the focused text field.
- If Accessibility did not emit a click event but action packets, OCR, or screenshot frames show a visible entry control before typing, include that entry step in Demo Steps.
- Claim that the demonstrated task completed only when ordered evidence captured a post-action destination state. An editor echoing typed values is not completion evidence.
- If the starting screen already contains the demonstrated sample values, do not use those values alone as proof that a new item was created. Describe uncertain completion behavior as inferred and keep the skill in draft status.
- Treat before/after UI snapshots as context, not literal replay commands. Generalize by role, label, and state change.
- For feed-like apps, avoid tapping content tiles/cards when the intended action is a toolbar/icon action such as like, refresh, comment, or save. Use visible action labels, content descriptions, role hints, or a small scroll to expose the intended control.
- Remove accidental focus changes, noisy duplicate events, and DalraVex navigation.
- Preserve every observed workflow app/package in first-seen order. Keep `appPackage` as the primary package and put the complete list in `appPackages`.
- For a multi-app workflow, keep package transitions as explicit ordered stages. Use a new `open_app` when the user independently switched apps; when an in-app action caused a handoff, preserve that action and follow it with `assert_app_state` for the destination instead of relaunching it.
- Do not promise exact replay. Tell the agent to inspect current UI and adapt by visible labels.
- Do not invent shell, ADB, filesystem, or Termux abilities.
- Ask before sending messages, purchasing, deleting, posting, or changing account/security settings.
Include these sections:
# <skill name>
## Primary Use
## When To Use
## Reusable Knowledge
## How Agent Uses This Skill
## Demo Steps
## Execution Guidance
## Repair Guidance
""".trimIndent()

/**
 * Assembles the demo sections in a fixed order. A limit of Int.MAX_VALUE means the evidence uses
 * its own defaults. imagesAttached changes the frame captions and whether the snapshot timeline is
 * replaced by them.
 */
internal fun demoSkillRefinementUserPrompt(
    evidence: DemoReplayEvidence,
    fallbackMarkdown: String,
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    imagesAttached: Boolean = true
): String {
    // When action packets exist, the raw event and transition fallback is replaced by an "omitted"
    // note.
    val promptEvidence = evidence.toDemoModelPromptEvidence(actionEvidenceLimit)
    // The same frame lines feed both the screenshot section and the decision to drop the compact
    // timeline, so the two sections never repeat the same states.
    val frameTimeline = evidence.visionFrameLines(imagesAttached = imagesAttached)

    // A blank goal becomes an explicit instruction to infer it, and the seed draft is redacted and
    // summarized to 3,200 characters before it is embedded.
    return """
    User goal:
    ${evidence.goal.ifBlank { "[intentionally omitted; infer the concrete skill goal from the recorded evidence]" }}

    Primary package:
    ${evidence.primaryPackage.ifBlank { "unknown" }}

    Workflow packages in first-seen order:
    ${evidence.workflowPackages.joinToString(" -> ").ifBlank { "unknown" }}

    Observed package sequence:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No text-entry clusters or pre-text candidates inferred." }}

    Action-centered evidence packets:
    ${promptEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${promptEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(frameTimeline)}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Selected screenshot frames (all critical action states plus representative context):
    ${frameTimeline.ifBlank { "- No screenshot frames were recorded." }}

    Rule-based seed draft:
    ${fallbackMarkdown.redactDemoPromptAccountIdentity().toDemoSkillPromptSummary(limit = 3_200)}

    Rewrite this into a cleaner, reusable SKILL.md draft. When the goal was omitted, the seed name and description are placeholders rather than the intended identity. Keep the result concise and practical.
    """.trimIndent()
}

/**
 * Tells the model to fold a new demo into the existing skill while leaving fast path sections
 * untouched, because they are regenerated separately.
 */
internal fun additionalDemoMergeSystemPrompt(): String = """
You update an existing DalraVex app-local SKILL.md using one additional recorded Android demonstration.

Return only one complete updated SKILL.md Markdown document. Do not wrap it in code fences. Do not include analysis or diffs.

Requirements:
- Preserve the existing skill identity, name, purpose, workflow packages, risk, and scope unless the new demo clearly corrects them.
- Treat the new demo as more evidence for the same reusable skill, not as a separate new skill.
- Merge useful observations into Reusable Knowledge, Demo Steps, Execution Guidance, Repair Guidance, and Validation.
- Do not add, remove, or rewrite `## Local Fast Path Plan`, `## Local Fast Paths`, or `## Suggested Fast Path`; a separate reliability pass reevaluates those sections from the combined evidence.
- The core skill must still support adaptive reasoning when replay does not match the current UI.
- Keep existing safety boundaries. Do not invent shell, ADB, Termux, filesystem, notification, network, or account abilities.
- Prefer concise, user-useful guidance over raw logs.
- Preserve SKILL.md frontmatter and required sections.
""".trimIndent()

/**
 * Text changes are excluded here, unlike isRecordedDemoAction. Only click, long click, select and
 * scroll can be paired with a touch.
 */
private fun DemoTraceEvent.isRecordedSemanticTouch(): Boolean = when(type) {
    DemoTraceEventType.ViewClicked,
    DemoTraceEventType.ViewLongClicked,
    DemoTraceEventType.ViewSelected,
    DemoTraceEventType.ViewScrolled,
    -> true
    else -> false
}

/**
 * A scroll is critical only when some touch end pairs with it. A touch end is critical only when
 * nothing pairs with it, so each physical gesture yields at most one critical marker.
 */
private fun DemoTraceEvent.isCriticalDemoVisualAction(
    events: List<DemoTraceEvent>,
): Boolean = when(type) {
    DemoTraceEventType.ViewClicked,
    DemoTraceEventType.ViewLongClicked,
    DemoTraceEventType.ViewSelected,
    -> true
    DemoTraceEventType.ViewScrolled -> hasPairedDemoTouchInteraction(events)
    DemoTraceEventType.TouchInteractionEnd -> isUnpairedDemoTouchInteraction(events)
    else -> false
}

/**
 * Scans every touch end and asks which action is nearest to it. The cost therefore grows with the
 * square of the event count for each scroll checked.
 */
private fun DemoTraceEvent.hasPairedDemoTouchInteraction(
    events: List<DemoTraceEvent>,
): Boolean {
    return events.any { event ->
        event.type == DemoTraceEventType.TouchInteractionEnd &&
            event.nearestDemoSemanticAction(events)?.id == id
    }
}

/**
 * True only for a touch-end event that has no click, long click, select or scroll in the same
 * package within 750 ms.
 */
private fun DemoTraceEvent.isUnpairedDemoTouchInteraction(
    events: List<DemoTraceEvent>,
): Boolean = type == DemoTraceEventType.TouchInteractionEnd &&
    nearestDemoSemanticAction(events) == null

// Closest semantic action in the same package within 750 ms of a touch end; on equal distance
// a non-scroll action wins over a scroll.
private fun DemoTraceEvent.nearestDemoSemanticAction(
    events: List<DemoTraceEvent>,
): DemoTraceEvent? {
    // For example, a touch end at 10,000 ms with a click at 10,400 and a scroll at 9,600 picks the
    // click. A click at 10,800 is outside the window. Events that are not touch ends always get
    // null.
    if(type != DemoTraceEventType.TouchInteractionEnd) return null
    return events.asSequence()
        .filter(DemoTraceEvent::isRecordedSemanticTouch)
        .filter { action ->
            action.packageName == packageName &&
                abs(action.eventTime - eventTime) <= 750L
        }
        .minWithOrNull(
            compareBy<DemoTraceEvent> { event -> abs(event.eventTime - eventTime) }
                .thenBy { event -> if(event.type == DemoTraceEventType.ViewScrolled) 1 else 0 },
        )
}

/**
 * Builds the full synthesis prompt. Unlike the skill draft it includes the evidence schema and
 * fingerprint and the auditable visual transitions. attachedFrameLines must be empty when no
 * images will be sent.
 */
private fun localFastPathSynthesisUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
    attachedFrameLines: String = "",
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence()
    // The closing instructions repeat the output contract of the system prompt: one plan section,
    // several routes, or a single NO_FAST_PATH line.
    return """
    User goal:
    ${evidence.goal.ifBlank { "[intentionally omitted; infer the concrete skill goal from the ordered evidence]" }}

    Primary package:
    ${evidence.primaryPackage.ifBlank { "unknown" }}

    Workflow packages in first-seen order:
    ${evidence.workflowPackages.joinToString(" -> ").ifBlank { "unknown" }}

    Observed package sequence:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank { "unknown" }}

    Durable evidence schema and fingerprint:
    ${evidence.schemaVersion} / ${evidence.fingerprint}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No text-entry clusters or pre-text candidates inferred." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(attachedFrameLines)}

    Auditable visual transitions and continuous chains (the only screenshot-derived action evidence):
    ${evidence.visualTransitionLines().ifBlank { "- No reliable visual transition or continuous chain was captured." }}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Selected screenshot frames (all critical action states plus representative context; every row has image input unless transport falls back to text-only):
    ${attachedFrameLines.ifBlank { "- No durable screenshot frames were recorded; use the persisted textual evidence." }}

    Current SKILL.md draft:
    ${markdown.redactDemoPromptAccountIdentity().toFastPathSkillSummary()}

    If enough evidence exists, return either `## Local Fast Path Plan` with one fenced JSON object or `## Local Fast Paths` with multiple route subsections.
    Otherwise return only `NO_FAST_PATH: <one concise evidence-specific reason>`.
    """.trimIndent()
}

/**
 * The degraded prompt used when the image request fails or is truncated. Action evidence is capped
 * at 10,000 characters and captured events at 4,000, and frame captions are rendered as not
 * attached.
 */
fun localFastPathSynthesisTextRetryUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence(
        actionEvidenceLimit = 10_000,
        capturedEventsLimit = 4_000,
    )
    val frameLines = evidence.visionFrameLines(false)
    // The package line prefers the observed sequence and falls back to the first-seen workflow
    // list, then to "unknown".
    return """
    User goal:
    ${evidence.goal.ifBlank { "[infer the concrete reusable goal from the ordered evidence]" }}

    Target workflow:
    primary=${evidence.primaryPackage.ifBlank { "unknown" }}
    packages=${evidence.packageSequence.joinToString(" -> ").ifBlank {
        evidence.workflowPackages.joinToString(" -> ")
    }.ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No trace digest available." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(frameLines)}

    Auditable visual transitions and continuous chains:
    ${evidence.visualTransitionLines().ifBlank { "- No reliable visual transition or continuous chain captured." }}

    Terminal external app evidence window:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence captured." }}

    Persisted frame captions (images are not attached on this degraded retry):
    ${frameLines.ifBlank { "- No durable screenshot frames were recorded." }}

    Current skill summary:
    ${markdown.redactDemoPromptAccountIdentity().toFastPathSkillSummary()}

    Return a grounded `## Local Fast Path Plan`/`## Local Fast Paths` section, or only
    `NO_FAST_PATH: <one concise evidence-specific reason>` when any required action or completion state is unsupported.
    """.trimIndent()
}

/**
 * Non-blank frame captions replace the compact snapshot timeline with a short note, so the same
 * screens are not listed twice.
 */
private fun DemoReplayEvidence.timelineFallbackForFrameLines(frameLines: String): String =
    if(frameLines.isNotBlank()) {
        "- Omitted because the ordered selected-frame captions already contain the visible timeline states."
    } else {
        compactTimelineForPrompt().ifBlank { "- No UI snapshot timeline captured." }
    }

// Int.MAX_VALUE means no limit and uses the evidence's own defaults.
private fun DemoReplayEvidence.toDemoModelPromptEvidence(
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    capturedEventsLimit: Int = Int.MAX_VALUE,
): DemoModelPromptEvidence {
    val actionEvidence = if(actionEvidenceLimit == Int.MAX_VALUE) {
        actionEvidenceForPrompt()
    } else {
        actionEvidenceForPrompt(actionEvidenceLimit)
    }
    // Action packets, when present, make raw events and transitions unnecessary.
    // capturedEventsLimit is therefore applied only when the packets are blank.
    if(actionEvidence.isNotBlank()) {
        return DemoModelPromptEvidence(
            actionEvidence = actionEvidence,
            eventFallback = "- Omitted because the action-centered packets already contain the ordered event and observed-change evidence.",
        )
    }
    val events = if(capturedEventsLimit == Int.MAX_VALUE) {
        capturedEventsForPrompt()
    } else {
        capturedEventsForPrompt(capturedEventsLimit)
    }
    // The fallback combines captured events and compact before/after transitions, each with its
    // own placeholder when empty.
    val fallback = buildString {
        appendLine("Captured events:")
        appendLine(events.ifBlank { "- No reusable events captured." })
        appendLine("Compact UI transitions:")
        appendLine(compactTransitionsForPrompt().ifBlank { "- No before/after UI transitions captured." })
    }.trim()
    return DemoModelPromptEvidence(
        actionEvidence = actionEvidence,
        eventFallback = fallback,
    )
}

/**
 * Static instructions for repairing a generated fast path. The allowed action list and
 * schemaVersion match the synthesis system prompt, so repaired output passes the same validation.
 */
private fun localFastPathRepairSystemPrompt(): String =
    """
    You repair a generated DalraVex Local Fast Path using deterministic validator findings.

    Return exactly one of:
    1. The corrected `## Local Fast Path Plan` or `## Local Fast Paths` Markdown section.
    2. `NO_FAST_PATH: <one concise evidence-specific reason>` when the evidence cannot support a reliable executable replay.

    Repair rules:
    - Fix every listed validator issue with the smallest grounded change.
    - Replay starts on the DalraVex task screen, so establish the first destination with `open_app`.
    - Preserve the candidate's grounded action order, parameters, anchors, and package handoffs.
    - Do not merge recorded touches or replace executable transitions with assertions or prose.
    - Treat generated skill workflow prose as descriptive context only; it cannot restore or ground an action missing from durable evidence.
    - Remove any coordinate that is not explicitly marked and grounded by a matching recorded touch point. Do not convert resized screenshot pixels into device coordinates.
    - A recorded coordinate is only a fallback for a grounded semantic selector; remove point-only anchors. Never borrow a later action's coordinate to repair an earlier missing action, and when an action cites `transitionEvidence`, its point must come from that transition's evidence window.
    - Remove or replace any tap label or resource ID that is absent from the recorded visible evidence. Return `NO_FAST_PATH: <reason>` when doing so leaves no grounded route to the first input or side effect.
    - A tap without a recorded labeled action may cite a listed `transitionEvidence` exactly once. Its label must be uniquely visible in the before frame and the next step must assert visible evidence from the after frame that was not already true before the tap. For a continuous chain, reject the tap when intermediate evidence suggests another cause. Never derive coordinates or resource IDs from transition evidence.
    - Dynamic background pixels alone do not contradict a listed chain when its stable visible controls and checkpoint labels agree. A listed one-frame checkpoint has already passed local semantic continuity checks, but still requires one unique before-state control and an immediate after-state assertion. All other grounding requirements still apply.
    - You may replace an unsupported point-only action after text entry with `press ENTER` only when the model evidence supports that classification: it immediately follows `type_parameter`, cites the exact listed transition or chain, and is immediately followed by a distinguishing after-state assertion. Do not use app names or remembered workflows as evidence.
    - For a parameter-driven tap, `recordedTextEvidence` may name the exact demonstrated before-frame label solely for validation. Keep replay bound to `textFromParameter`; never move that recorded value into `text` or `texts`.
    - End with a visible completion assertion grounded in the terminal external evidence window. A captured transient confirmation remains valid when it disappeared before the final screenshot.
    - Use only `open_app`, `assert_app_state`, `snapshot`, `tap_text`, `tap_anchor`, `type_parameter`, `press`, `press_until`, and `scroll`.
    - Keep schemaVersion `dalravex.local_fast_path.v1`; do not add shell, ADB, Termux, filesystem, network, or account abilities.
    - Return `NO_FAST_PATH: <reason>` instead of inventing a missing control or transition.
    """.trimIndent()

/**
 * Validator issues come first as bullets and the candidate section last. No screenshot frames are
 * included, because this request is always sent without images.
 */
private fun localFastPathRepairUserPrompt(
    evidence: DemoReplayEvidence,
    candidateSection: String,
    validationIssues: List<String>,
    skillMarkdown: String,
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence()
    return """
    Deterministic validation issues:
    ${validationIssues.joinToString(separator = "\n") { "- $it" }}

    User goal:
    ${evidence.goal.ifBlank { "[intentionally omitted; infer the concrete skill goal from the ordered evidence]" }}

    Workflow packages:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank {
        evidence.workflowPackages.joinToString(" -> ")
    }.ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No trace digest available." }}

    Action-centered evidence:
    ${modelEvidence.actionEvidence.ifBlank { "- No action packets available." }}

    Event/transition fallback:
    ${modelEvidence.eventFallback}

    Auditable visual transitions and continuous chains:
    ${evidence.visualTransitionLines().ifBlank { "- No auditable visual transitions available." }}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Current skill workflow requirements:
    ${skillMarkdown.redactDemoPromptAccountIdentity().toFastPathSkillSummary()}

    Candidate fast path:
    $candidateSection

    Return the repaired complete fast-path section, or `NO_FAST_PATH`.
    """.trimIndent()
}

// Builds repair and skill prompts and the app-local trace digest text from demo traces and UI snapshots.
private fun fastPathExecutionRepairSystemPrompt(maxActions: Int): String =
    """
        You repair only the blocked segment of an already-running DalraVex mobile UI plan.

        Return exactly one JSON object in one of these forms:
        {"action":"mobile_plan","steps":[{"action":"press","key":"enter"}]}
        {"action":"final","answer":"NO_REPAIR: concise reason"}

        Rules:
        - Return at most $maxActions repair actions.
        - Reach the supplied resume checks from the current screen; do not redo completed plan steps or finish the whole task.
        - The unchanged original plan resumes immediately after your repair.
        - If the failed action may already have committed a save, send, create, delete, or update, inspect or wait for its postcondition before repeating it.
        - Use only mobile-plan actions: tap, type, press, wait, wait_for, scroll_until, scroll, swipe, open_app, and verify.
        - Use refs or coordinates only when they are present in the current failure evidence. Prefer visible semantic labels.
        - Do not claim task completion and do not return prose outside the JSON object.
        - Return NO_REPAIR when the current state is too ambiguous for a bounded repair.
    """.trimIndent()

/**
 * Every request field is inserted verbatim. The bound parameters are rendered as a JSON object so
 * values that contain quotes or newlines stay readable.
 */
private fun fastPathExecutionRepairUserPrompt(request: LocalFastPathRepairRequest): String =
    """
        User goal:
        ${request.userGoal}

        Bound parameters:
        ${request.parameters.toPromptJson()}

        Failed mobile-plan step:
        ${request.failedStep}

        Original segment being replaced:
        ${request.replacedSegment}

        Existing checks where the original plan will resume:
        ${request.resumeChecks}

        Current failure evidence:
        ${request.failureEvidence}

        Return only the bounded repair JSON.
    """.trimIndent()

/**
 * JSONObject escapes the values. A map cannot hold duplicate keys, so every parameter appears
 * exactly once.
 */
private fun Map<String, String>.toPromptJson(): String =
    JSONObject().also { json ->
        entries.forEach { (key, value) -> json.put(key, value) }
    }.toString()

/**
 * When the skill has no Demo Steps section, the raw App-Local Demo Trace section is included in
 * its place, within a 5,200-character summary.
 */
private fun String.toFastPathSkillSummary(): String {
    val primarySectionForFastPath = fastPathSectionMarkdown("Demo Steps").isBlank()
    return toDemoSkillPromptSummary(5200, includeRawFallbackTrace = primarySectionForFastPath)
}

/**
 * Builds a bounded view of a skill: the frontmatter, then known sections in a fixed order, each
 * cut to 900 characters.
 */
private fun String.toDemoSkillPromptSummary(
    limit: Int,
    includeRawFallbackTrace: Boolean = false
): String {
    val sectionNames = buildList {
        addAll(
            listOf(
                "Primary Use",
                "When To Use",
                "Demo Steps",
                "Reusable Knowledge",
                "How Agent Uses This Skill",
                "Execution Guidance",
                "Repair Guidance",
                "Validation"
            )
        )
        // Index 2 places the trace section after "When To Use" and before "Demo Steps".
        if (includeRawFallbackTrace) {
            add(2, "App-Local Demo Trace")
        }
    }
    val summaryParts = sectionNames.mapNotNull { sectionName ->
        fastPathSectionMarkdown(sectionName)
            .takeIf { it.isNotBlank() }
            ?.let { section -> "## $sectionName\n${section.take(900)}" }
    }
    // If neither frontmatter nor any known section is found, the first 3,600 characters of the raw
    // text are used, and the overall limit is applied last.
    val fullSummary = buildList {
        add(skillFrontmatterForPrompt())
        addAll(summaryParts)
    }
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
        .ifBlank { take(3600) }
    return fullSummary.take(limit)
}

/**
 * Returns the block including both "---" lines. For example, lines "---", "name: x", "---" give
 * end = 1 in the dropped list and take three lines. Without an opening or closing delimiter the
 * result is empty.
 */
private fun String.skillFrontmatterForPrompt(): String {
    val lines = lineSequence().toList()
    if (lines.firstOrNull()?.trim() != "---") return ""
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
    if (end < 0) return ""
    return lines.take(end + 2).joinToString("\n")
}

/**
 * Headings match case-insensitively after trimming. "### " subsections stay inside the section
 * because only a line starting with "## " ends it.
 */
private fun String.fastPathSectionMarkdown(title: String): String {
    val lines = lineSequence().toList()
    val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
    if (start < 0) return ""
    val end = ((start + 1) until lines.size)
        .firstOrNull { lines[it].trim().startsWith("## ") }
        ?: lines.size
    return lines.subList(start + 1, end).joinToString("\n").trim()
}

/**
 * Summarizes text-entry clusters in workflow packages together with the controls visible shortly
 * before and after each one. Returns empty when there are no workflow packages or no text
 * clusters.
 */
private fun DemoTraceSnapshot.toDemoTraceDigestLines(): String {
    val workflowPackageSet = workflowPackages().toSet()
    if (workflowPackageSet.isEmpty()) {
        return ""
    }
    val workflowEvents = events
        .filter { it.packageName in workflowPackageSet }
        .sortedBy { it.eventTime }
    // One workflow package allows 6 clusters and two or more allow 12.
    val textClusterLimit = (workflowPackageSet.size.coerceAtMost(2) * 6).coerceAtMost(12)
    val clusters = workflowEvents.toDemoTextInputClusters()
    // Clusters are chosen round-robin across packages by their final text event, then kept in
    // their original order.
    val selectedTextEvents = clusters
        .map { it.textEvent }
        .selectAcrossWorkflowPackages(textClusterLimit)
        .map { it.id }
        .toSet()
    val traceView = clusters.filter { it.textEvent.id in selectedTextEvents }
    if (traceView.isEmpty()) {
        return ""
    }

    return buildString {
        appendLine("schemaVersion: dalravex.app_local_trace_digest.v1")
        appendLine("workflow_packages: ${workflowPackages().joinToString(" -> ")}")
        appendLine("guidance:")
        appendLine("- Preserve pre_text_input_action_candidates as evidence before the matching type_parameter step.")
        appendLine("- Use OCR/visible labels as tap_text when possible; use coordinates only as fallback for icon-only or poorly exposed controls.")
        appendLine("- Text input clusters represent human typing and should become type_parameter steps.")
        appendLine("- Exposed replay inputs must stay aligned with executable type_parameter steps; optional inputs should not be left as prose-only conditions.")
        traceView.forEachIndexed { index, cluster ->
            val textEvent = cluster.textEvent
            val packageSnapshots = uiSnapshots
                .filter { it.packageName == textEvent.packageName }
                .sortedBy { it.eventTime }
            val focusEvent = cluster.focusEvent
            // Before and after windows are measured from the focus event when there is one,
            // otherwise from the text event. Entry taps that precede the field focus therefore
            // fall before the anchor.
            val prefixAnchorTime = focusEvent?.eventTime ?: textEvent.eventTime
            // Up to the last 8 snapshots in the same package before the anchor supply the
            // candidate controls.
            val rawBefore = packageSnapshots
                .filter { it.eventTime < prefixAnchorTime }
                .takeLast(8)
            // After-state labels come from at most 5 snapshots taken from the anchor time up to
            // 2,200 ms later.
            val rawAfter = packageSnapshots
                .filter { it.eventTime >= prefixAnchorTime }
                .filter { it.eventTime - prefixAnchorTime <= 2200L }
                .take(5)
            val before = rawBefore.flatMap { it.toTraceDigestCandidates(startedAt) }
                .filter { it.label.isNotBlank() }
                .filterNot { candidate ->
                    focusEvent?.label?.equals(candidate.label, ignoreCase = true) == true &&
                        candidate.source == "input"
                }
                .distinctBy { it.digestCandidateKey() }
                .takeLast(12)
            val after = rawAfter.flatMap { snapshot ->
                snapshot.uiSnapshot.promptVisibleLabels()
            }.distinctBy { it.lowercase(Locale.US) }
                .take(14)
            // Fallback order is the focus label, then the short class name of the focused view,
            // then "unknown field".
            val focusLabel = focusEvent?.label?.takeIf { it.isNotBlank() }
                ?: focusEvent?.className
                    ?.substringAfterLast('.')
                ?: "unknown field"
            val pointLabel = focusEvent?.point
                ?.let { " pt=[${it.x},${it.y}]" }
                .orEmpty()
            // The text event's label is treated as the typed text. Whitespace is collapsed and the
            // sample is cut to 80 characters.
            val sampleText = textEvent.label
                .replace(Regex("""\s+"""), " ")
                .trim()
                .take(80)
                .ifBlank { "(typed text)" }

            appendLine()
            appendLine("- text_input_cluster_${index + 1}:")
            appendLine("  package: ${textEvent.packageName}")
            appendLine("  typed_sample: ${sampleText.quoteForPrompt()}")
            appendLine("  focus: ${focusLabel.quoteForPrompt()}$pointLabel")
            appendLine("  event_offset: ${offsetLabel(textEvent.eventTime)}")
            if (before.isNotEmpty()) {
                appendLine("  pre_text_input_action_candidates:")
                // Candidate ids are one-based within each cluster, for example pre_text_2_3 for
                // the third candidate of the second cluster.
                before.forEachIndexed { candidateIndex, candidate ->
                    append("  - id: pre_text_${index + 1}_${candidateIndex + 1}; label=")
                        .append(candidate.label.quoteForPrompt())
                    append(candidate.pointLabel())
                    append("; source=")
                        .append(candidate.source)
                    append(candidate.offsetMs?.let { " +${it}ms" }.orEmpty())
                    append("; screen=")
                        .append(candidate.className.substringAfterLast('.'))
                    appendLine("; replay_allowed=true")
                }
            } else {
                appendLine("  pre_text_input_action_candidates: []")
            }
            if (after.isNotEmpty()) {
                appendLine("  after_state_visible_labels: ${after.joinToString(", ") { it.quoteForPrompt() }}")
            }
        }
    }.trim()
}

// Helpers that turn demo trace events and UI snapshots into prompt text and evidence lines.

private fun List<DemoTraceEvent>.toDemoTextInputClusters(): List<DemoTextInputCluster> {
    // Every text change is attached to the latest focus in the same package no more than 5,000 ms
    // before it.
    val ordered = sortedBy { it.eventTime }
    val focusEvents = ordered.filter { it.type == DemoTraceEventType.ViewFocused }
    val clusters = mutableListOf<DemoTextInputCluster>()
    ordered
        .filter { it.type == DemoTraceEventType.ViewTextChanged }
        .forEach { textEvent ->
            val focusEvent = focusEvents.lastOrNull { focus ->
                focus.packageName == textEvent.packageName &&
                    focus.eventTime <= textEvent.eventTime &&
                    textEvent.eventTime - focus.eventTime <= 5_000
            }
            // The field key prefers a non-blank resource id, then the focus event id, then the
            // short class name, and is prefixed with the package.
            val targetKey = textEvent.resourceId
                ?.takeIf { it.isNotBlank() }
                ?.let { "resource:$it" }
                ?: focusEvent?.id?.let { "focus:$it" }
                ?: "class:${textEvent.className.substringAfterLast('.')}"
            val key = "${textEvent.packageName}|$targetKey"
            // Only the most recent cluster is compared. For example, edits to field A at 1,000 and
            // 3,000 ms merge, an edit to B at 4,000 starts a cluster, and A at 5,000 starts
            // another.
            val previous = clusters.lastOrNull()
            // Consecutive edits of the same field within five seconds merge into one cluster.
            if (
                previous != null &&
                previous.key == key &&
                textEvent.eventTime - previous.textEvent.eventTime <= 5_000
            ) {
                // The gap is measured from the previous cluster's latest edit, so edits at 0,
                // 4,000 and 8,000 ms form one cluster. The merged cluster keeps the last, fully
                // typed text event.
                clusters[clusters.lastIndex] = previous.copy(
                    textEvent = textEvent,
                    focusEvent = focusEvent ?: previous.focusEvent,
                )
            } else {
                clusters += DemoTextInputCluster(
                    key = key,
                    textEvent = textEvent,
                    focusEvent = focusEvent,
                )
            }
        }
    return clusters
}

/**
 * Trims events to a limit without letting one package crowd out the others.
 */
private fun List<DemoTraceEvent>.selectAcrossWorkflowPackages(limit: Int): List<DemoTraceEvent> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this
    // Packages are grouped in order of first appearance, and each group keeps its events in list
    // order.
    val groups = map { it.packageName }
        .distinct()
        .map { packageName -> filter { it.packageName == packageName } }
    val selected = mutableListOf<DemoTraceEvent>()
    // Picks events round-robin across packages so every package stays represented.
    var round = 0
    // For example, with a limit of 6, package A holding 5 events and B holding 2, the picks are
    // A1, B1, A2, B2, A3, A4.
    while (selected.size < limit) {
        var added = false
        groups.forEach { group ->
            group.getOrNull(round)?.let { event ->
                if (selected.size < limit) {
                    selected.add(event)
                }
                added = true
            }
        }
        // When a round adds nothing, every group is used up, so the loop stops even if the limit
        // was not reached.
        if (!added) break
        round++
    }
    return selected.sortedBy { it.eventTime }
}

/**
 * Produces one line per selected event, at most 12. Each line carries the time offset, type,
 * label, point, resource id and any observed label change.
 */
private fun DemoTraceSnapshot.toDemoCompactTransitionLines(): String {
    val transitions = events.selectPromptTransitionEvents(
        timeline = uiSnapshots,
        limit = 12,
    )
    if (transitions.isEmpty()) return ""
    return transitions.joinToString(separator = "\n") { event ->
        val label = event.label.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(96)
            .ifBlank { event.className.substringAfterLast('.') }
        val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId?.takeIf { it.isNotBlank() }?.let { " resourceId=$it" }.orEmpty()
        // The event's own before snapshot is preferred, then the nearest timeline frame at or
        // before the event.
        val before = event.beforeUiSnapshot.orEmpty().ifBlank {
            uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
        val change = promptSnapshotChangeSummary(before, after).takeIf { it.isNotBlank() }
        buildString {
            append("- ${offsetLabel(event.eventTime)} ${event.type.displayName}: ${label.quoteForPrompt()}$point$resourceId")
            if (change != null) append("; observed_change=$change")
        }
    }
}

/**
 * Lists up to 14 timeline frames with their visible labels and the last 10 located candidates.
 * Each line is cut to 1,200 characters.
 */
private fun DemoTraceSnapshot.toDemoCompactTimelineLines(): String {
    val frames = uiSnapshots.selectPromptTimelineFrames(
        events = events,
        limit = 14,
    )
    if (frames.isEmpty()) return ""
    return frames.joinToString(separator = "\n") { frame ->
        val visibleLabels = frame.uiSnapshot.promptVisibleLabels().take(14)
        val candidates = frame.toTraceDigestCandidates(startedAt = startedAt)
            .takeLast(10)
            .joinToString(separator = "; ") { candidate ->
                "${candidate.label.quoteForPrompt()}${candidate.pointLabel()} source=${candidate.source}"
            }
        buildString {
            append("- ${offsetLabel(frame.eventTime)} ${frame.packageName} ${frame.className.substringAfterLast('.')}")
            if (visibleLabels.isNotEmpty()) {
                append("; labels=${visibleLabels.joinToString(", ", transform = String::quoteForPrompt)}")
            }
            if (candidates.isNotBlank()) append("; candidates=$candidates")
        }.take(1_200)
    }
}

/**
 * Returns empty when no final external frame was captured. Otherwise it gives up to 18 labels and
 * the last 12 candidates, with a closing line that fixes how the model should read this evidence.
 */
private fun DemoTraceSnapshot.toDemoFinalExternalStateEvidence(): String {
    val frame = finalExternalState ?: return ""
    val labels = frame.uiSnapshot.promptVisibleLabels().take(18)
    val candidates = frame.toTraceDigestCandidates(startedAt)
        .takeLast(12)
        .joinToString(separator = "; ") { candidate ->
            "${candidate.label.quoteForPrompt()}${candidate.pointLabel()} source=${candidate.source}"
        }
    return buildString {
        appendLine("- role: final_external_state")
        appendLine("- observed: ${offsetLabel(frame.eventTime)} ${frame.packageName} ${frame.className.substringAfterLast('.')}")
        if (labels.isNotEmpty()) appendLine("- visible labels: ${labels.joinToString(", ", transform = String::quoteForPrompt)}")
        if (candidates.isNotBlank()) appendLine("- visible candidates: $candidates")
        append("- meaning: external app endpoint before returning to DalraVex; earlier post-action confirmations in the terminal window remain completion evidence")
    }
}

/**
 * Builds one numbered packet per selected event. Before candidates are ranked by distance from the
 * recorded point, and after candidates are spread evenly.
 */
private fun DemoTraceSnapshot.toDemoActionEvidencePacketsLines(): String {
    val actions = events.selectDemoActionEvidenceEvents(uiSnapshots)
    if (actions.isEmpty()) return ""
    return actions.mapIndexed { index, event ->
        val before = event.beforeUiSnapshot.orEmpty().ifBlank {
            uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
        val beforeCandidates = before.toDemoPacketCandidates(
            packageName = event.packageName,
            className = event.className,
            actionPoint = event.point,
        )
        val afterCandidates = after.toDemoPacketCandidates(
            packageName = event.packageName,
            className = event.className,
            actionPoint = null,
        )
        val change = promptSnapshotChangeSummary(before, after)
        val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId?.takeIf { it.isNotBlank() }?.let { "; resourceId=$it" }.orEmpty()
        val label = event.label.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(96)
            .ifBlank { event.className.substringAfterLast('.') }
        // Up to two image frames from the same package, within 1,200 ms of the event and nearest
        // first, are named in the packet.
        val nearbyFrames = uiSnapshots
            .filter { frame ->
                frame.packageName == event.packageName &&
                    kotlin.math.abs(frame.eventTime - event.eventTime) <= 1_200L &&
                    frame.uiSnapshot.localImagePaths().isNotEmpty()
            }
            .sortedBy { abs(it.eventTime - event.eventTime) }
            .take(2)
        // Only file names are written, with no leading slash or "local path:" marker, so
        // localImagePaths does not treat packet text as an attachment.
        val images = nearbyFrames
            .flatMap { it.uiSnapshot.localImagePaths() }
            .distinct()
            .joinToString(separator = ", ") { image -> File(image).name }
        buildString {
            appendLine("- packet_${index + 1}:")
            appendLine("  event: offset=${offsetLabel(event.eventTime)}; type=${event.type.displayName}; package=${event.packageName}; label=${label.quoteForPrompt()}; class=${event.className.substringAfterLast('.').quoteForPrompt()}$point$resourceId")
            // A scroll that a touch end paired with is marked as a user touch. A touch end with
            // nothing nearby is marked as unpaired.
            if (
                event.type == DemoTraceEventType.ViewScrolled &&
                event.hasPairedDemoTouchInteraction(events)
            ) {
                appendLine("  interaction_evidence: user_touch")
            }
            if (event.isUnpairedDemoTouchInteraction(events)) {
                appendLine("  interaction_evidence: user_touch_unpaired")
            }
            if (beforeCandidates.isNotEmpty()) {
                appendLine("  before_candidates:")
                beforeCandidates.forEach { appendLine("  - $it") }
            }
            if (change.isNotBlank()) appendLine("  observed_change: $change")
            if (afterCandidates.isNotEmpty()) {
                appendLine("  after_candidates:")
                afterCandidates.forEach { appendLine("  - $it") }
            }
            if (images.isNotBlank()) appendLine("  nearby_screenshot_frames: $images")
        }.trimEnd()
    }.joinToString(separator = "\n\n")
}

private const val MAX_TRACE_CANDIDATE_LABEL = 80

private const val MAX_DEMO_PACKET_LABEL = 80

/**
 * There is no count limit here: every recorded action, every unpaired touch end and every package
 * switch is kept. Fill events are added only when the trace has no actions at all.
 */
private fun List<DemoTraceEvent>.selectDemoActionEvidenceEvents(
    timeline: List<DemoUiSnapshot>
): List<DemoTraceEvent> {
    if (isEmpty()) return emptyList()

    val selected = linkedSetOf<DemoTraceEvent>()
    val recordedActions = filter { it.type.isRecordedDemoAction() }
    val unpairedTouchInteractions = filter { it.isUnpairedDemoTouchInteraction(this) }
    val recordedOrTouchInteractions = (recordedActions + unpairedTouchInteractions)
        .sortedBy { it.eventTime }
    selected += recordedOrTouchInteractions

    // Pair each text change with the latest focus event in the same package within the preceding 5 seconds.
    recordedOrTouchInteractions.filter { it.type == DemoTraceEventType.ViewTextChanged }.forEach { textChange ->
        asReversed().firstOrNull { focus ->
            focus.type == DemoTraceEventType.ViewFocused &&
                focus.packageName == textChange.packageName &&
                focus.eventTime <= textChange.eventTime &&
                textChange.eventTime - focus.eventTime <= 5_000L
        }?.let { selected += it }
    }

    // Both sides of every package change are kept so the packets show the handoff between apps.
    zipWithNext().forEach { (before, after) ->
        if (before.packageName != after.packageName) {
            selected += before
            selected += after
        }
    }

    // Window changes are kept once per distinct package, class and label combination.
    filter { it.type == DemoTraceEventType.WindowChanged }
        .distinctBy { listOf(it.packageName, it.className, it.label).joinToString(separator = "|") }
        .forEach { selected += it }

    firstOrNull()?.let { selected += it }
    lastOrNull()?.let { selected += it }
    // A trace with no recorded action or unpaired touch still gets up to 16 packets from the
    // transition selector.
    if (recordedOrTouchInteractions.isEmpty()) {
        selected += selectPromptTransitionEvents(timeline, limit = 16)
    }

    return selected.sortedBy { it.eventTime }
}

/**
 * Includes text changes, unlike isRecordedSemanticTouch, so typing steps get their own evidence
 * packets.
 */
private fun DemoTraceEventType.isRecordedDemoAction(): Boolean {
    return this == DemoTraceEventType.ViewClicked ||
        this == DemoTraceEventType.ViewLongClicked ||
        this == DemoTraceEventType.ViewSelected ||
        this == DemoTraceEventType.ViewTextChanged ||
        this == DemoTraceEventType.ViewScrolled
}

private fun String.toDemoPacketCandidates(
    packageName: String?,
    className: String?,
    actionPoint: DemoTracePoint?
): List<String> {
    // Sources here are "actionable" and "input", not the "accessibility_action" used by the
    // digest, so the same control can carry different source labels in the two sections.
    val candidates = (
        promptPointCandidates("actionables", source = "actionable", offsetMs = null, packageName = packageName, className = className) +
            promptPointCandidates("inputs", source = "input", offsetMs = null, packageName = packageName, className = className) +
            promptOcrBlockCandidates(offsetMs = null, packageName = packageName, className = className)
        )
        .filterNot { candidate -> candidate.label.isPromptUiNoiseLabel() }
        .distinctBy { it.digestCandidateKey() }
        .let { boundedCandidates ->
            if (actionPoint == null) {
                // Without an action point, 10 candidates are chosen evenly across the list. With a
                // point, the 10 nearest are kept, and candidates without coordinates sort last.
                boundedCandidates.selectEvenly(MAX_DEMO_PACKET_CANDIDATES)
            } else {
                // Prefer the candidates closest to the recorded action point.
                boundedCandidates
                    .sortedBy { candidate -> candidate.squaredDistanceFrom(actionPoint) }
                    .take(MAX_DEMO_PACKET_CANDIDATES)
            }
        }
    return candidates.map { candidate ->
        "label=${candidate.label.quoteForPrompt()}${candidate.pointLabel()}; source=${candidate.source}"
    }
}

/**
 * Uses Long arithmetic so large screen coordinates cannot overflow when squared. For example, dx =
 * 300 and dy = 400 give 250,000.
 */
private fun DemoTraceDigestCandidate.squaredDistanceFrom(point: DemoTracePoint): Long {
    val candidateX = x ?: return Long.MAX_VALUE
    val candidateY = y ?: return Long.MAX_VALUE
    val dx = candidateX.toLong() - point.x.toLong()
    val dy = candidateY.toLong() - point.y.toLong()
    return dx * dx + dy * dy
}

/**
 * Gives "+1234ms" for an event 1,234 ms after the start. A missing start time or a negative offset
 * gives "unknown".
 */
private fun DemoTraceSnapshot.offsetLabel(eventTime: Long): String {
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L } ?: return "unknown"
    return "+${offsetMs}ms"
}

/**
 * Collects accessibility, input and OCR candidates from one snapshot, dropping noise labels and
 * near-duplicates. offsetMs is null when the frame predates the trace start.
 */
private fun DemoUiSnapshot.toTraceDigestCandidates(startedAt: Long?): List<DemoTraceDigestCandidate> {
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L }
    return (
        uiSnapshot.promptPointCandidates("actionables", source = "accessibility_action", offsetMs = offsetMs, packageName = packageName, className = className) +
            uiSnapshot.promptPointCandidates("inputs", source = "input", offsetMs = offsetMs, packageName = packageName, className = className) +
            uiSnapshot.promptOcrBlockCandidates(offsetMs = offsetMs, packageName = packageName, className = className)
        )
        .filterNot { candidate -> candidate.label.isPromptUiNoiseLabel() }
        .distinctBy { it.digestCandidateKey() }
}

private fun String.promptPointCandidates(
    section: String,
    source: String,
    offsetMs: Long?,
    packageName: String?,
    className: String?
): List<DemoTraceDigestCandidate> {
    // A line contributes only if it holds a double-quoted label; the first quoted text is used.
    // The point comes from "pt=[x,y]" when present; otherwise the coordinates stay null.
    return promptSnapshotSectionLines(section).mapNotNull { line ->
        val label = Regex("\"([^\"]+)\"")
            .find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(MAX_TRACE_CANDIDATE_LABEL)
            ?: return@mapNotNull null
        val point = Regex("pt=\\[(\\d+),(\\d+)]").find(line)?.groupValues
        DemoTraceDigestCandidate(
            label = label,
            x = point?.getOrNull(1)?.toIntOrNull(),
            y = point?.getOrNull(2)?.toIntOrNull(),
            source = source,
            offsetMs = offsetMs,
            packageName = packageName.orEmpty(),
            className = className.orEmpty()
        )
    }
}

/**
 * Reads OCR blocks as labels with box centres. For example, "- Save [100 200 300 260]" becomes
 * Save at (200, 230).
 */
private fun String.promptOcrBlockCandidates(
    offsetMs: Long?,
    packageName: String?,
    className: String?
): List<DemoTraceDigestCandidate> {
    val lines = lineSequence().toList()
    val blocksStart = lines.indexOfFirst { it.trim() == "Blocks:" }
    if (blocksStart < 0) return emptyList()
    // Block lines look like "- label [left top right bottom]".
    val lineRegex = Regex("^\\s*-\\s+(.+?)\\s+\\[(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)]\\s*$")

    // Every line after "Blocks:" is scanned, and lines that do not match the block pattern are
    // skipped.
    return lines.drop(blocksStart + 1).mapNotNull { line ->
        val match = lineRegex.find(line) ?: return@mapNotNull null
        val label = match.groupValues[1].replace(Regex("\\s+"), " ").trim()
        if (label.isBlank()) return@mapNotNull null
        val left = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
        val top = match.groupValues[3].toIntOrNull() ?: return@mapNotNull null
        val right = match.groupValues[4].toIntOrNull() ?: return@mapNotNull null
        val bottom = match.groupValues[5].toIntOrNull() ?: return@mapNotNull null
        DemoTraceDigestCandidate(
            label = label.take(MAX_TRACE_CANDIDATE_LABEL),
            x = ((left + right) / 2.0).roundToInt(),
            y = ((top + bottom) / 2.0).roundToInt(),
            source = "ocr_block",
            offsetMs = offsetMs,
            packageName = packageName.orEmpty(),
            className = className.orEmpty()
        )
    }
}

private fun String.promptSnapshotSectionLines(section: String): List<String> {
    return demoSnapshotSectionLines(section)
}

/**
 * Labels come from inputs, actionables, text and OCR, in that order. The first spelling of each
 * label is kept, compared without case.
 */
private fun String.promptVisibleLabels(): List<String> {
    return (
        promptSnapshotLabels("inputs") +
            promptSnapshotLabels("actionables") +
            promptSnapshotLabels("text") +
            promptOcrBlockCandidates(null, "", "").map { it.label }
        )
        .map { it.replace(Regex("\\s+"), " ").trim().take(MAX_DEMO_PACKET_LABEL) }
        .filter { it.isNotBlank() && !it.isPromptUiNoiseLabel() }
        .distinctBy { it.lowercase(Locale.US) }
}

// Points are bucketed into 24px cells so near-identical candidates share a key.
private fun DemoTraceDigestCandidate.digestCandidateKey(): String {
    // For example, (100, 100) and (110, 118) both fall in bucket (4, 4) and share a key, while x =
    // 120 falls in bucket 5. The source is part of the key, so an OCR entry and an accessibility
    // entry with the same label stay separate.
    val roundedX = x?.div(24)
    val roundedY = y?.div(24)
    return listOf(label.lowercase(Locale.US), roundedX, roundedY, source).joinToString(separator = "|")
}

/**
 * Returns an empty string unless both coordinates are known.
 */
private fun DemoTraceDigestCandidate.pointLabel(): String {
    return if (x != null && y != null) " pt=[$x,$y]" else ""
}

/**
 * Backslashes are escaped before quotes; the other order would double the backslash added for each
 * quote. For example, a"b becomes "a\"b".
 */
private fun String.quoteForPrompt(): String {
    return "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/**
 * Picks items at evenly spaced indices that include both ends. For example, 10 items with a limit
 * of 4 give indices 0, 3, 6 and 9.
 */
private fun <T> List<T>.selectEvenly(limit: Int): List<T> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this
    if (limit == 1) return listOf(first())
    return (0 until limit)
        .map { index ->
            val position = ((size - 1) * index).toDouble() / (limit - 1)
            position.roundToInt().coerceIn(0, lastIndex)
        }
        .distinct()
        .map { get(it) }
}

private fun <T> List<T>.selectHeadAndTail(limit: Int): List<T> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this
    val head = limit / 2
    return take(head) + takeLast(limit - head)
}

/**
 * Keeps only snapshots that have an image path. Duplicates are frames with the same offset, path
 * and post-action event id.
 */
private fun DemoTraceSnapshot.durableDemoVisionFrames(): List<DemoVisionFrame> {
    return uiSnapshots
        .mapNotNull { it.toDemoVisionFrame(startedAt) }
        .distinctBy { Triple(it.offsetMs, it.path, it.postActionEventId) }
}

private fun DemoUiSnapshot.toDemoVisionFrame(startedAt: Long?): DemoVisionFrame? {
    // Only the first image path in the snapshot is used, even if it contains several.
    val imagePath = uiSnapshot.localImagePaths().firstOrNull() ?: return null
    // Offset relative to the trace start; dropped when the frame predates it.
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L }
    // The capture method comes from a "method:" line; a missing or blank value becomes
    // "screenshot".
    return DemoVisionFrame(
        offsetMs,
        packageName,
        className,
        uiSnapshot.lineSequence()
            .firstOrNull { it.startsWith("method:") }
            ?.substringAfter("method:")
            ?.trim()
            ?.ifBlank { "screenshot" }
            ?: "screenshot",
        uiSnapshot.promptVisualFingerprint(),
        imagePath,
        stageEligible,
        postActionEventId.orEmpty(),
    )
}

private fun DemoTraceEventType.isPromptKeyFrameEvent(): Boolean {
    return when (this) {
        DemoTraceEventType.ViewClicked,
        DemoTraceEventType.ViewLongClicked,
        DemoTraceEventType.ViewSelected,
        DemoTraceEventType.ViewTextChanged,
        DemoTraceEventType.ViewScrolled,
        DemoTraceEventType.WindowChanged,
        DemoTraceEventType.WindowContentChanged,
        DemoTraceEventType.TouchInteractionStart,
        DemoTraceEventType.TouchInteractionEnd,
        -> true
        else -> false
    }
}

/**
 * Rejects blank or overlong labels, clock times such as "9:41", bare percentages such as "85%",
 * system UI identifiers, and generic container names. The patterns must match the whole label, so
 * "Battery 85%" is kept.
 */
private fun String.isPromptUiNoiseLabel(): Boolean {
    val clean = replace(Regex("\\s+"), " ").trim()
    if (clean.isBlank()) return true
    if (clean.length > 80) return true
    if (clean.matches(Regex("\\d{1,2}:\\d{2}"))) return true
    if (clean.matches(Regex("\\d+%"))) return true

    val lowercase = clean.lowercase(Locale.US)
    if (listOf(
            "status_bar",
            "navigation_bar",
            "cutout_space",
            "system_ui",
            "systemui",
            "launch_animation_container",
        ).any { lowercase.contains(it) }
    ) return true
    return setOf(
        "android system",
        "navigation bar",
        "status bar",
        "keyboard",
        "gboard",
        "container",
        "frame layout",
        "framelayout",
        "view",
        "viewgroup",
    ).contains(lowercase)
}

/**
 * One line per event, with the label or short class name cut to 120 characters.
 */
private fun List<DemoTraceEvent>.toDemoRefinementLines(): String {
    return joinToString("\n") { event ->
        val label = event.label.ifBlank { event.className.substringAfterLast('.') }
        val point = event.point?.let { "; pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { "; resourceId=$it" }.orEmpty()
        "- ${event.type.displayName}: package=${event.packageName}; class=${event.className.substringAfterLast('.')}; label=${label.take(120)}$point$resourceId"
    }
}

private fun DemoTraceSnapshot.toDemoUiTransitionLines(): String {
    val eventsWithUi = events
        .filter { event ->
            event.beforeUiSnapshot.isNotBlank() ||
                event.afterSnapshotsForPrompt(uiSnapshots).isNotEmpty() ||
                uiSnapshots.promptNearestFrameBefore(event.eventTime) != null
        }
    return eventsWithUi
        .selectPromptTransitionEvents(
            timeline = uiSnapshots,
            limit = 10,
        )
        .joinToString("\n\n") { event ->
            val label = event.label.ifBlank { event.className.substringAfterLast('.') }.take(96)
            val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
            val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { " resourceId=$it" }.orEmpty()
            val before = event.beforeUiSnapshot.ifBlank {
                uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
            }
            val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
            buildString {
                appendLine("- action: ${event.type.displayName} \"$label\"$point$resourceId")
                val changeSummary = promptSnapshotChangeSummary(before = before, after = after)
                if (changeSummary.isNotBlank()) {
                    appendLine("  observed_change: $changeSummary")
                }
                if (before.isNotBlank()) {
                    appendLine("  before:")
                    appendLine(before.indentLines("    ").take(1_600))
                }
                event.afterSnapshotsForPrompt(uiSnapshots).forEach { after ->
                    appendLine("  ${after.title}")
                    appendLine(after.uiSnapshot.indentLines("    ").take(1_600))
                }
            }.trimEnd()
        }
}

/**
 * Events that must be kept are the first and last events, both sides of each package switch, and
 * each package's first window change and last event. The rest of the limit is filled, spread
 * evenly, first from strong changes and then from any remaining events.
 */
private fun List<DemoTraceEvent>.selectPromptTransitionEvents(
    timeline: List<DemoUiSnapshot>,
    limit: Int,
): List<DemoTraceEvent> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this

    // First/last events, package switches and each package's entry/exit are always kept.
    val mustKeep = linkedSetOf<DemoTraceEvent>()
    firstOrNull()?.let(mustKeep::add)
    lastOrNull()?.let(mustKeep::add)
    zipWithNext().forEach { (previous, next) ->
        if (previous.packageName != next.packageName) {
            mustKeep += previous
            mustKeep += next
        }
    }
    map { it.packageName }
        .filter { it.isNotBlank() }
        .distinct()
        .forEach { packageName ->
            firstOrNull { it.packageName == packageName && it.type == DemoTraceEventType.WindowChanged }
                ?.let(mustKeep::add)
            lastOrNull { it.packageName == packageName }?.let(mustKeep::add)
        }

    // Direct interactions or visible UI changes, together with a focus event right before them.
    val strongChanges = linkedSetOf<DemoTraceEvent>()
    // An event counts as a strong change when it is a direct interaction or its before and after
    // snapshots differ in labels or package. A focus event immediately before it in the same
    // package is kept with it.
    forEachIndexed { index, event ->
        val before = event.beforeUiSnapshot.ifBlank {
            timeline.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(timeline)
        val hasStrongEvent = event.type == DemoTraceEventType.ViewClicked ||
            event.type == DemoTraceEventType.ViewLongClicked ||
            event.type == DemoTraceEventType.ViewSelected ||
            event.type == DemoTraceEventType.ViewTextChanged ||
            event.type == DemoTraceEventType.ViewScrolled
        if (hasStrongEvent || promptSnapshotChangeSummary(before, after).isNotBlank()) {
            getOrNull(index - 1)
                ?.takeIf { it.type == DemoTraceEventType.ViewFocused && it.packageName == event.packageName }
                ?.let(strongChanges::add)
            strongChanges += event
        }
    }

    val selected = linkedSetOf<DemoTraceEvent>()
    // When the must-keep events alone reach the limit, they are thinned evenly and no strong
    // change is added.
    if (mustKeep.size >= limit) {
        return mustKeep.sortedBy { it.eventTime }.selectEvenly(limit)
    }
    selected += mustKeep
    selected += strongChanges
        .filterNot(selected::contains)
        .selectEvenly(limit - selected.size)
    if (selected.size < limit) {
        selected += filterNot(selected::contains)
            .selectEvenly(limit - selected.size)
    }
    return selected.sortedBy { it.eventTime }
}

private fun DemoTraceEvent.afterSnapshotsForPrompt(timeline: List<DemoUiSnapshot>): List<DemoPromptSnapshot> {
    val sampled = afterUiSamples
        .distinctBy { it.uiSnapshot }
        .map { sample -> DemoPromptSnapshot("after_${sample.offsetMs}ms:", sample.uiSnapshot) }
    val timelineAfter = timeline.promptFramesAfter(eventTime)
        .distinctBy { it.uiSnapshot }
        .map { frame -> DemoPromptSnapshot("timeline_after_${frame.eventTime - eventTime}ms:", frame.uiSnapshot) }
    return (sampled + timelineAfter)
        .distinctBy { it.uiSnapshot }
        .take(4)
        .ifEmpty {
            if (afterUiSnapshot.isNotBlank()) {
                listOf(DemoPromptSnapshot("after:", afterUiSnapshot))
            } else {
                emptyList()
            }
        }
}

/**
 * Prefers the latest of the first four timeline frames within 1,800 ms, then the last sampled
 * snapshot, then the event's stored after snapshot. The result may be an empty string.
 */
private fun DemoTraceEvent.bestAfterSnapshotForPrompt(timeline: List<DemoUiSnapshot>): String {
    return timeline.promptFramesAfter(eventTime).lastOrNull()?.uiSnapshot
        ?: afterUiSamples.lastOrNull()?.uiSnapshot
        ?: afterUiSnapshot
}

/**
 * Frames at exactly the event time count as before it.
 */
private fun List<DemoUiSnapshot>.promptNearestFrameBefore(eventTime: Long): DemoUiSnapshot? {
    return filter { it.eventTime <= eventTime }
        .maxByOrNull { it.eventTime }
}

/**
 * Frames exactly at the event time are excluded, and only the earliest four within 1,800 ms are
 * returned.
 */
private fun List<DemoUiSnapshot>.promptFramesAfter(eventTime: Long): List<DemoUiSnapshot> {
    return filter { it.eventTime > eventTime && it.eventTime - eventTime <= 1_800L }
        .sortedBy { it.eventTime }
        .take(4)
}

/**
 * Reports only additions, never removals. For example, a new "Save" actionable gives "new actions
 * Save". A package change gives "package a -> b". Blank or identical snapshots give an empty
 * string, and the result is capped at 260 characters.
 */
private fun promptSnapshotChangeSummary(before: String, after: String): String {
    if (before.isBlank() || after.isBlank() || before == after) {
        return ""
    }
    val beforePackage = before.promptSnapshotPackage()
    val afterPackage = after.promptSnapshotPackage()
    val beforeInputs = before.promptSnapshotLabels("inputs")
    val afterInputs = after.promptSnapshotLabels("inputs")
    val beforeAction = before.promptSnapshotLabels("actionables")
    val afterAction = after.promptSnapshotLabels("actionables")
    val beforeText = before.promptSnapshotLabels("text")
    val afterText = after.promptSnapshotLabels("text")
    val parts = buildList {
        if (beforePackage.isNotBlank() && afterPackage.isNotBlank() && beforePackage != afterPackage) {
            add("package $beforePackage -> $afterPackage")
        }
        val newInputs = (afterInputs - beforeInputs).take(4)
        if (newInputs.isNotEmpty()) {
            add("new inputs ${newInputs.joinToString(", ")}")
        }
        val newActions = (afterAction - beforeAction).take(5)
        if (newActions.isNotEmpty()) {
            add("new actions ${newActions.joinToString(", ")}")
        }
        val newText = (afterText - beforeText).take(5)
        if (newText.isNotEmpty()) {
            add("new text ${newText.joinToString(", ")}")
        }
    }
    return parts.joinToString("; ").replace(Regex("""\s+"""), " ").take(260)
}

/**
 * Reads the first "pkg=" token; empty when the snapshot does not name one.
 */
private fun String.promptSnapshotPackage(): String {
    return Regex("""\bpkg=([^\s]+)""")
        .find(this)
        ?.groupValues
        ?.getOrNull(1)
        .orEmpty()
}

private fun String.promptSnapshotLabels(section: String): Set<String> {
    return demoSnapshotLabels(section)
}

/**
 * Labels are sorted so that a change in order alone does not change the fingerprint. Only 12 text
 * labels are kept before sorting, and the result is capped at 2,000 characters.
 */
private fun String.promptVisualFingerprint(): String {
    return buildString {
        append(promptSnapshotLabels("inputs").sorted().joinToString(","))
        append('|')
        append(promptSnapshotLabels("actionables").sorted().joinToString(","))
        append('|')
        append(promptSnapshotLabels("text").take(12).sorted().joinToString(","))
        append('|')
        append(promptOcrTextFingerprint())
    }.take(2_000)
}

/**
 * Collects OCR text between the "Text:" and "Blocks:" lines as one space-joined string of at most
 * 500 characters. Empty when there is no "Text:" line.
 */
private fun String.promptOcrTextFingerprint(): String {
    val lines = lineSequence().toList()
    val start = lines.indexOfFirst { it.trim() == "Text:" }
    if (start < 0) {
        return ""
    }
    return lines
        .drop(start + 1)
        .takeWhile { it.trim() != "Blocks:" }
        .joinToString(" ") { it.trim() }
        .replace(Regex("""\s+"""), " ")
        .take(500)
}

private fun DemoTraceSnapshot.toDemoSnapshotTimelineLines(): String {
    return uiSnapshots.selectPromptTimelineFrames(
        events = events,
        limit = 20
    ).joinToString("\n\n") { frame ->
        val relative = startedAt?.let { started -> (frame.eventTime - started).takeIf { it >= 0L } }
        val relativeText = relative?.let { " +${it}ms" }.orEmpty()
        buildString {
            appendLine("- screen$relativeText: ${frame.packageName} ${frame.className.substringAfterLast('.')}")
            appendLine(frame.uiSnapshot.indentLines("  ").take(1_600))
        }.trimEnd()
    }
}

/**
 * Trims the timeline to a limit. Protected frames are the first, the last and both sides of each
 * package switch. Frames around events and at visual change boundaries are preferred next, and
 * evenly spread frames fill any remaining room.
 */
private fun List<DemoUiSnapshot>.selectPromptTimelineFrames(
    events: List<DemoTraceEvent>,
    limit: Int
): List<DemoUiSnapshot> {
    if (limit <= 0) {
        return emptyList()
    }
    // Frames with the same time and the same snapshot text count as one.
    val sorted = distinctBy { it.eventTime to it.uiSnapshot }.sortedBy { it.eventTime }
    if (sorted.size <= limit) {
        return sorted
    }
    val selected = linkedSetOf<DemoUiSnapshot>()
    sorted.firstOrNull()?.let(selected::add)
    sorted.lastOrNull()?.let(selected::add)
    sorted.zipWithNext().forEach { (left, right) ->
        if (left.packageName != right.packageName) {
            selected.add(left)
            selected.add(right)
        }
    }
    // When protected frames alone reach the limit, they are thinned evenly.
    if (selected.size >= limit) {
        return selected.sortedBy { it.eventTime }.selectEvenly(limit)
    }

    val eventAligned = linkedSetOf<DemoUiSnapshot>().apply {
        addAll(selected)
        // For each event, the nearest frame before it and up to two frames after it are added, and
        // then every frame where the fingerprint changes.
        events.forEach { event ->
            sorted.promptNearestFrameBefore(event.eventTime)?.let(::add)
            sorted.promptFramesAfter(event.eventTime).take(2).forEach(::add)
        }
        sorted.promptChangeBoundaryFrames().forEach(::add)
    }
    // The protected set is always smaller than the limit at this point, so the evenly chosen
    // candidates fill exactly the room left.
    if (eventAligned.size > limit) {
        val protected = selected
        val candidates = eventAligned.filterNot { it in protected }
        return (protected + candidates.selectEvenly(limit - protected.size))
            .sortedBy { it.eventTime }
    }
    if (eventAligned.size < limit) {
        sorted.filterNot { it in eventAligned }
            .selectEvenly(limit - eventAligned.size)
            .forEach(eventAligned::add)
    }
    return eventAligned.sortedBy { it.eventTime }
}

/**
 * Both frames on each side of a fingerprint change are returned. A list with fewer than two frames
 * gives none.
 */
private fun List<DemoUiSnapshot>.promptChangeBoundaryFrames(): List<DemoUiSnapshot> {
    if (size < 2) {
        return emptyList()
    }
    val changed = linkedSetOf<DemoUiSnapshot>()
    zipWithNext().forEach { (left, right) ->
        if (left.promptTimelineFingerprint() != right.promptTimelineFingerprint()) {
            changed.add(left)
            changed.add(right)
        }
    }
    return changed.toList()
}

/**
 * Package and short class name are part of the fingerprint, so the same labels on another screen
 * still count as a change.
 */
private fun DemoUiSnapshot.promptTimelineFingerprint(): String {
    return "$packageName|${className.substringAfterLast('.')}|${uiSnapshot.promptVisualFingerprint()}"
}

private fun String.indentLines(prefix: String): String {
    return lineSequence().joinToString("\n") { line -> "$prefix$line" }
}

/**
 * Returns null when there are no images, which makes putUserMessageIfNotBlank send plain string
 * content instead. The text block comes first, then one data-URL image block per attachment.
 */
internal fun List<LocalVisionAttachment>.toOpenAiContentBlocks(text: String): JSONArray? {
    if (this.isEmpty()) return null
    return JSONArray().apply {
        text.trim().takeIf { it.isNotBlank() }?.let { userText ->
            put(
                JSONObject()
                    .put("type", "text")
                    .put("text", userText),
            )
        }
        this@toOpenAiContentBlocks.forEach { attachment ->
            put(
                JSONObject()
                    .put("type", "image_url")
                    .put(
                        "image_url",
                        JSONObject().put("url", "data:${attachment.mediaType};base64,${attachment.base64}"),
                    ),
            )
        }
    }
}
/**
 * Same layout as the OpenAI variant, but each image is an inline base64 source block with an
 * explicit media type.
 */
internal fun List<LocalVisionAttachment>.toAnthropicContentBlocks(text: String): JSONArray? {
    if (this.isEmpty()) return null
    return JSONArray().apply {
        text.trim().takeIf { it.isNotBlank() }?.let { userText ->
            put(
                JSONObject()
                    .put("type", "text")
                    .put("text", userText),
            )
        }
        this@toAnthropicContentBlocks.forEach { attachment ->
            put(
                JSONObject()
                    .put("type", "image")
                    .put(
                        "source",
                        JSONObject()
                            .put("type", "base64")
                            .put("media_type", attachment.mediaType)
                            .put("data", attachment.base64),
                    ),
            )
        }
    }
}

/**
 * Matching ignores case and returns the lowercase wire role. Every other role yields null, so the
 * message is dropped from the history.
 */
private fun String.normalizedConversationRole(): String? {
    return when (lowercase(Locale.US)) {
        "user" -> "user"
        "assistant" -> "assistant"
        else -> null
    }
}

internal fun RunTokenUsage.withEstimatedCost(config: LocalModelConfig): RunTokenUsage {
    // A cost already reported by the provider, as a number or as text, is never replaced.
    if (estimatedCostUsd != null || !estimatedCost.isNullOrBlank()) return this
    // Only models whose id matches a prefix in the pricing table get an estimate; any other model
    // keeps its usage unchanged.
    val pricing = config.openAiPricing() ?: return this
    // Missing input is derived as total minus output, floored at zero. For example, a total of
    // 1,500 with 300 output gives 1,200 input.
    val input = inputTokens ?: totalTokens?.minus(outputTokens ?: 0L)?.coerceAtLeast(0L) ?: 0L
    val output = outputTokens ?: 0L
    if (input <= 0L && output <= 0L) return this
    // Cached tokens are clamped to the range 0 to input, and are billed at the input rate when the
    // pricing entry has no cached rate.
    val cached = cachedTokens?.coerceAtLeast(0L)?.coerceAtMost(input) ?: 0L
    val freshInput = (input - cached).coerceAtLeast(0L)
    val cachedRate = pricing.cachedInputPerMillionUsd ?: pricing.inputPerMillionUsd
    // For example, with rates of 2.0 input, 0.2 cached and 10.0 output per million, 10,000 input
    // of which 4,000 are cached plus 1,000 output give (12,000 + 800 + 10,000) / 1,000,000 =
    // 0.0228, shown as "$0.02".
    val costUsd = (
        freshInput * pricing.inputPerMillionUsd +
            cached * cachedRate +
            output * pricing.outputPerMillionUsd
    ) / 1_000_000.0
    if (costUsd <= 0.0) return this
    return copy(
        estimatedCost = costUsd.formatEstimatedCost(),
        estimatedCostUsd = costUsd,
    )
}

/**
 * The "openai/" prefix is removed and the id lowercased before the table lookup, so
 * "openai/GPT-5.4-mini" is looked up as "gpt-5.4-mini".
 */
private fun LocalModelConfig.openAiPricing(): LocalModelPricing? {
    if (provider != LocalModelProvider.DalraVexBeta && provider != LocalModelProvider.OpenAi) return null
    val normalized = model
        .removePrefix("openai/")
        .lowercase(Locale.US)
    return OPENAI_STANDARD_PRICING.firstOrNull { normalized.startsWith(it.modelPrefix) }
}

/**
 * Below one cent four decimals are kept, for example "$0.0042"; otherwise two, for example
 * "$1.23". In "$$amount" the first dollar sign is literal because it is followed by another "$".
 */
private fun Double.formatEstimatedCost(): String {
    val amount = if (this < 0.01) {
        String.format(Locale.US, "%.4f", this)
    } else {
        String.format(Locale.US, "%.2f", this)
    }
    return "$$amount"
}

/**
 * The recent context block appears only when non-blank. Attachment records are listed after the
 * request so that completeWithPrompts can find image paths in the same text.
 */
internal fun userPrompt(
    userText: String,
    attachments: List<String>,
    recentContext: String,
): String {
    return buildString {
        if (recentContext.isNotBlank()) {
            appendLine("Recent task context:")
            appendLine(recentContext)
            appendLine()
        }
        appendLine("User request:")
        append(userText)
        if (attachments.isNotEmpty()) {
            append("\n\n")
            appendLine("Attachments visible to the app:")
            attachments.forEach { appendLine("- $it") }
        }
    }
}

/**
 * System prompt for general chat through complete(). It describes the app boundary and asks for
 * concise Markdown.
 */
internal fun localRuntimeSystemPrompt(): String {
    return """
You are DalraVex's Android agent runtime.

Work inside the mobile app boundary. You can reason over user-provided text,
shared images through configured vision model input when available, recent
task context, and local history. You do
not have direct shell, ADB, or external app-control authority unless the user
has explicitly enabled a separate runtime. If DalraVex Accessibility is
enabled, you may use screen summaries as observations only. Be practical and
transparent: describe what you can do now, what needs a permission or Termux
backend, and what the user should verify.

Return concise Markdown with normal user-facing wording. Prefer short
paragraphs and useful bullets. Do not expose internal tool ids unless the user
asks for implementation detail.
""".trimIndent()
}

/**
 * Builds a local reply that describes the request without calling a model. The reason line is the
 * configuration status text.
 */
internal fun mockCompletion(
    userText: String,
    attachments: List<String>,
    recentContext: String,
    reason: String,
): LocalModelCompletion {
    val clean = userText.trim().ifBlank { "the request" }
    val text = """
            I can run this task locally in the Android app.

            Request:
            ${clean.take(240)}

            Current result:
            - ${if (recentContext.isBlank()) "No previous task context was needed." else "I used the recent conversation context available in this app."}
            - ${if (attachments.isEmpty()) "No attachments were included." else "I can see ${attachments.size} attachment record(s), but detailed image understanding needs a configured model."}
            - Model status: $reason

            Configure a model provider in Settings for a full answer, or connect the Termux/OpenClaw backend for shell, ADB, and generated-skill execution.
        """.trimIndent()
    // Usage is a rough estimate: one token per four characters of input, at least one, and a fixed
    // 90 output tokens. requestCount is 0, so merging it never adds a real request.
    val usage = RunTokenUsage(
        requestCount = 0L,
        inputTokens = (userText.length / 4).coerceAtLeast(1).toLong(),
        outputTokens = 90L,
        totalTokens = (userText.length / 4).coerceAtLeast(1) + 90L,
    )
    return LocalModelCompletion(content = text, tokenUsage = usage, providerLabel = "Local Mock", usedMock = true)
}

internal fun localToolMockCompletion(
    toolId: String,
    sourceText: String,
    previousOutput: String?,
    reason: String,
): LocalModelCompletion {
    // Blank previous output falls back to the source text, so the first tool in a chain works on
    // the visible input.
    val previous = previousOutput?.takeIf { it.isNotBlank() } ?: sourceText
    // Known tool ids get canned shapes. Classification only checks for "http" in the text; any
    // other id echoes up to 900 characters together with the status reason.
    val text = when (toolId) {
        "llm_summarize" -> """
            # Summary

            ${previous.replace("\n", " ").take(700)}
        """.trimIndent()
        "llm_rewrite" -> """
            # Rewrite

            ${previous.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").take(900)}
        """.trimIndent()
        "llm_classify" -> {
            val hasUrl = previous.lowercase(Locale.ROOT).contains("http")
            "Task type: ${if (hasUrl) "url_or_web" else "general_answer"}"
        }
        "llm_structured_extract" -> """
            # Structured Record

            | Field | Value |
            | --- | --- |
            | Source | Visible task input |
            | Summary | ${previous.replace("\n", " ").take(280)} |
            | Review required | Yes |
        """.trimIndent()
        else -> """
            I can handle this inside DalraVex.

            ${previous.take(900)}

            Model status: $reason
        """.trimIndent()
    }
    // Both input and output are estimated at one token per four characters, with at least one
    // each, from the text used and the text produced.
    val usage = RunTokenUsage(
        requestCount = 0L,
        inputTokens = previous.length.div(4).coerceAtLeast(1).toLong(),
        outputTokens = text.length.div(4).coerceAtLeast(1).toLong(),
        totalTokens = previous.length.div(4).coerceAtLeast(1).toLong() + text.length.div(4).coerceAtLeast(1),
    )
    return LocalModelCompletion(content = text, tokenUsage = usage, providerLabel = "Local Mock", usedMock = true)
}

/**
 * Forces HTTP/1.1 and uses a 10 s connect, 20 s write and 90 s read timeout. A read timeout
 * surfaces as SocketTimeoutException, which makes demo requests with images retry as text.
 */
internal fun defaultLocalModelHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
}

/**
 * A null side returns the other one unchanged. Each field is summed when either side has it. For
 * example, 1 request with 500 input merged with 1 request with 300 input gives 2 requests and 800
 * input.
 */
internal fun RunTokenUsage?.merge(other: RunTokenUsage?): RunTokenUsage? {
    if (this == null) return other
    if (other == null) return this
    val requests = requestCount.sumNullable(other.requestCount)
    val inputTokens = inputTokens.sumNullable(other.inputTokens)
    val outputTokens = outputTokens.sumNullable(other.outputTokens)
    val totalTokens = totalTokens.sumNullable(other.totalTokens)
    val cached = cachedTokens.sumNullable(other.cachedTokens)
    val reasoning = reasoningTokens.sumNullable(other.reasoningTokens)
    val costUsd = estimatedCostUsd.sumNullable(other.estimatedCostUsd)
    // The cost text is rebuilt from the summed dollars when either side has a number. Otherwise it
    // falls back to the other side's text, then to this side's.
    val cost = costUsd?.formatEstimatedCost()
        ?: other.estimatedCost
        ?: estimatedCost
    return RunTokenUsage(
        requestCount = requests,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        totalTokens = totalTokens,
        cachedTokens = cached,
        reasoningTokens = reasoning,
        estimatedCost = cost,
        estimatedCostUsd = costUsd,
    )
}

/**
 * Two nulls stay null; one null counts as zero, so a missing field never hides the other side's
 * value.
 */
private fun Long?.sumNullable(other: Long?): Long? {
    if (this == null && other == null) return null
    return (this ?: 0L) + (other ?: 0L)
}

private fun Double?.sumNullable(other: Double?): Double? {
    if (this == null && other == null) return null
    return (this ?: 0.0) + (other ?: 0.0)
}

/**
 * The current skill is summarized to 6,400 characters and the rule-based fallback to 4,200, both
 * redacted first. Frame captions depend on imagesAttached in the same way as the skill draft
 * prompt.
 */
private fun additionalDemoMergeUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
    fallbackMarkdown: String,
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    imagesAttached: Boolean = true,
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence(actionEvidenceLimit)
    val frameLines = evidence.visionFrameLines(imagesAttached)
    return """
    Current SKILL.md:
    ${markdown.redactDemoPromptAccountIdentity().toDemoSkillPromptSummary(6_400)}

    Additional demo goal:
    ${evidence.goal.ifBlank { "Additional demonstration for the existing skill" }}

    Primary package observed:
    ${evidence.primaryPackage.ifBlank { "unknown" }}

    Workflow packages observed:
    ${evidence.workflowPackages.joinToString(" -> ").ifBlank { "unknown" }}

    Observed package sequence:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No text-entry clusters or pre-text candidates inferred." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(frameLines)}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Selected screenshot frames (all critical action states plus representative context):
    ${frameLines.ifBlank { "- No screenshot frames were recorded." }}

    Rule-based fallback if you cannot infer a clean merge:
    ${fallbackMarkdown.redactDemoPromptAccountIdentity().toDemoSkillPromptSummary(4_200)}

    Merge the additional demo into the current skill. Keep the result concise and practical.
    """.trimIndent()
}

/**
 * Static output contract and grounding rules for fast path synthesis. Callers and the repair
 * prompt depend on the two section headings, the NO_FAST_PATH prefix and the schemaVersion it
 * names.
 */
private fun localFastPathSynthesisSystemPrompt(): String =
    """
    You synthesize runnable DalraVex app-local replay plans from recorded Android demos.

    Return exactly one of:
    1. A Markdown section named `## Local Fast Path Plan` containing one fenced JSON object.
    2. A Markdown section named `## Local Fast Paths` containing multiple `### <route title>` subsections, each with one fenced JSON object.
    3. `NO_FAST_PATH: <one concise evidence-specific reason>`.

    JSON schema:
    {
      "schemaVersion": "dalravex.local_fast_path.v1",
      "id": "create_text_note",
      "title": "Create Text Note",
      "description": "short purpose",
      "whenToUse": "when the user asks to create a text note",
      "parameters": [
        {"name": "title", "role": "title", "required": false},
        {"name": "body", "role": "body", "required": false}
      ],
      "anchors": {
        "stable_name": {
          "resourceId": "com.example:id/stable_control",
          "text": "visible label when available",
          "texts": ["equivalent labels for the same control only"],
          "textFromParameter": "place_query",
          "recordedTextEvidence": "demonstrated visible result label; validation only",
          "recordedPoint": true,
          "x": 540,
          "y": 1200
        }
      },
      "steps": [
        {"action": "open_app", "package": "com.example"},
        {"action": "assert_app_state", "package": "com.example", "visibleAny": ["Home", "Search"]},
        {"action": "tap_text", "text": "visible control label", "transitionEvidence": "transition_2_3"},
        {"action": "tap_anchor", "anchor": "stable_name", "fallbackPt": [540, 1200]},
        {"action": "type_parameter", "parameter": "body"},
        {"action": "press_until", "key": "BACK", "target": "stable destination label", "maxPresses": 3},
        {"action": "assert_app_state", "package": "com.example", "visibleAll": ["saved title or body"]}
      ]
    }

    Supported actions are: open_app, assert_app_state, snapshot, tap_text, tap_anchor, type_parameter, press, press_until, scroll.

    Rules:
    - Build a plan only when the trace or attached screenshot timeline shows a plausible replay path.
    - Use the trace induction digest before raw logs. It summarizes text input clusters and visible pre-text-entry candidates that may be missing from Accessibility click events.
    - Use action-centered evidence packets as the main source for step order: each packet shows the human action, nearby controls before/after, coordinates, and visual frames.
    - When a text input cluster has pre_text_input_action_candidates, include a grounded entry/menu action before the matching `type_parameter` step if it explains how the editor/input screen was reached.
    - If Accessibility did not emit a labeled click/select event, a tap may use `transitionEvidence` only when it cites one of the listed auditable visual transitions or continuous transition chains. The tap label must identify exactly one visible control in that evidence's before frame, and the immediately following step must assert stable visible evidence from its after frame that was not already true in the before frame.
    - An adjacent transition proves that two original consecutive frames from the same recording and package show a short, real state change. A continuous transition chain additionally preserves every ordered intermediate frame between stable endpoints when a semantic click was missing. Infer one tap only when one uniquely visible before-frame control plausibly explains the new stable after-state and no intermediate evidence suggests another cause. Neither form proves a coordinate or resource ID, and one listed transition may ground only one replay action.
    - Changing background media, maps, timers, or animation pixels do not invalidate a listed continuous chain when its repeated visible controls and new checkpoint labels remain stable. A listed chain may end at a one-frame transient checkpoint only when local evidence projection matched it semantically to a before-state control; it still grounds exactly one unique action followed by an assertion of that checkpoint. Neither case relaxes chronology or no-conflicting-action requirements.
    - Missing-action classification belongs to you, not to app-specific runtime rules. You may infer `{"action":"press","key":"ENTER","transitionEvidence":"..."}` only when it immediately follows `type_parameter`, the cited transition or chain shows the resulting state change, and the next step asserts after-state evidence that was absent before. Do not infer ENTER from a package name, familiar app behavior, or a coordinate from a different recorded action.
    - Do not start typing immediately after `open_app` when the digest shows an app home/list/menu state before the text-input screen.
    - Do not hide required transitions inside `assert_app_state`, `reason`, or prose. `assert_app_state` is only a check; every required tap, menu choice, scroll, or press must be an executable step.
    - Split app launch from replay: put `open_app` first, then an `assert_app_state` checkpoint with `package` plus `visibleAny` or `visibleAll` for stable UI text before performing app-specific actions.
    - Use a window or activity title as package evidence only. Do not copy it into `visibleAny` or `visibleAll` unless the same text is actually present in a UI snapshot, OCR block, or screenshot frame.
    - Multi-app workflows may contain multiple `open_app` and `assert_app_state` steps. Preserve the observed package order.
    - If a recorded action visibly handed off to another package, keep that action and assert the destination package; do not add an `open_app` that would discard handoff state or payload.
    - If the recording shows an independent switch to another app without a preceding handoff action, add `open_app` for that package before its checkpoint.
    - Preserve a captured, labeled Android chooser or System UI handoff tap by setting `systemBridge: true` on both its anchor and `tap_anchor` step. Never mark an invented or unlabeled system action as a bridge.
    - Add a final `assert_app_state` checkpoint when completion should be visible. Use `visibleAll` for values that must all be present, and `visibleAny` for alternate confirmation labels.
    - Treat final external app state evidence as the point where recording ended. It can ground a final assertion, but it is not an action and does not by itself prove that the requested side effect was committed.
    - Never add a return to DalraVex or a stop-recording action to the replay plan.
    - Before the first `type_parameter`, include the concrete action that reached the target input/editor screen unless the trace starts directly inside that screen. Tapping the input label itself, such as "Note" or "Title", does not count as reaching the editor.
    - Use screenshot frames to understand icon-only buttons, bottom bars, menus, and screen transitions, then bind executable taps only to controls associated with captured touch/select actions, recorded coordinates, or a listed auditable visual transition.
    - Walk the supplied screenshot frames in chronological order. Frames marked `role=critical` are an unbounded set covering recorded user actions and completion boundaries; never skip one. Frames marked `role=context` are representative periodic states. Every frame keeps its original recording ID and OCR/accessibility evidence. Every distinct interactive overlay, menu, or picker visible between the start screen and the editor requires its own recorded interaction; a tap that merely opened that intermediate surface is not enough.
    - Treat `Demo Steps` as a descriptive model draft only. It cannot establish an action, selector, or ordering fact that is missing from the raw trace evidence.
    - A completed touch-interaction event shows that the demonstrator performed a gesture even when an app emitted no Accessibility click. When successive frames show that separate touches opened and then selected from an intermediate surface, preserve both actions. A touch marker alone is not enough to invent a target or coordinate.
    - A frame pair or chain that is not listed under auditable visual transitions cannot ground an action. Even for listed evidence, return `NO_FAST_PATH: <reason>` when the before frame does not show exactly one occurrence of the proposed visible tap label, the after frame lacks a stable checkpoint label, or a chain's intermediate states contradict the proposed action.
    - A transition checkpoint must actually guard the action. At least one `visibleAll` requirement must be new in the after frame, or every `visibleAny` alternative must be absent from the before frame. Do not use a heading or navigation label that was already visible before the tap as the only checkpoint.
    - Attached images may be resized for model input. Never read executable pixel coordinates directly from an attached image.
    - Use original screen coordinates for fallbackPt only when a recorded tap/select/touch event explicitly supplies that point and the same anchor also has a grounded semantic selector (text, parameter text, or stable resource ID). Set `recordedPoint: true` on that anchor or step. A point-only anchor is invalid. Do not normalize, scale, estimate, invent, or borrow coordinates from another action. When the step cites `transitionEvidence`, its recorded point must fall inside that transition's evidence window.
    - A static `tap_text`, anchor `text`, or equivalent `texts` value must be associated with a captured touch/select action or a cited auditable visual transition. Every executable text alias must be grounded. A `resourceId` must be associated with a captured action or focus event. Generated Demo Steps cannot independently ground an executable selector.
    - A text-field anchor immediately followed by `type_parameter` may be grounded by a captured focus event only when the field label and stable `resourceId` both match that event. Do not use focus evidence to ground buttons, menus, or other side-effecting controls.
    - Preserve a recorded `resourceId` on the matching anchor only when the evidence explicitly associates it with that demonstrated action. Never infer or invent a resource ID. Replay treats it as an exact selector only while it resolves to one unique visible clickable node, then falls back to the anchor text and coordinates.
    - Prefer visible labels (`tap_text`) when available. Use `tap_anchor` for stable icon-only controls or controls with unreliable labels.
    - In an anchor, `text` is the primary control label and `texts` contains only equivalent labels for that same control. Never put nearby sibling controls, headings, state evidence, or labels used only for visual context into `texts`; every entry is an executable tap fallback.
    - When a result label reflects user input, set `textFromParameter` on its anchor instead of copying the demonstrated value. For example, a search-result anchor should reference `place_query`, not the place recorded in this demo. When transition validation needs the demonstrated label, put that exact uniquely visible before-frame label in `recordedTextEvidence`; it is evidence-only metadata and must never be placed in `text`/`texts` or used as a replay fallback. Keep recorded coordinates only as fallback.
    - Never put a demonstrated title, note body, recipient, message, query, address, or place name into a reusable anchor when the plan already exposes that value as a parameter.
    - Ground every tap/type/press in a captured event, listed before/after transition or chain, visible snapshot, or OCR block.
    - Do not substitute a familiar label remembered from another app version. Encode the icon, menu, picker, and labels actually shown by this recording.
    - Do not require exact old text unless it is the field label. Use `type_parameter` for user-provided title/body/content.
    - Keep `parameters` and executable `steps` aligned. If the plan exposes title/body/content/message/recipient/query or another user input, include a matching `type_parameter` step for it whenever the demo or current draft shows where that input belongs.
    - Do not leave optional inputs as prose-only instructions. Encode them as optional `type_parameter` steps with `optional: true`; replay skips them when absent and requires them when the user supplies a value.
    - Put a concrete field hint in `query` for each `type_parameter` when available, such as "Title", "Note", "Body", "Message", "Search", or "Recipient".
    - Keep the plan short and parameterized. Add `snapshot` before ambiguous transitions.
    - Use `press_until` only with a grounded destination target and a small `maxPresses` when Back may first close a keyboard, dialog, search state, or nested surface.
    - Do not invent shell, ADB, filesystem, Termux, network, or account abilities.
    - Output multiple fast paths only when the evidence clearly shows distinct reusable app functions.
    - Output `NO_FAST_PATH: <reason>` when the demo lacks enough evidence for at least one concrete UI replay action. Name the earliest unsupported action or missing completion evidence in the reason.
    """.trimIndent()

fun DemoTraceSnapshot.toDemoReplayEvidence(): DemoReplayEvidence {
    // The end time falls back to the start time and then to the current clock. A trace with
    // neither stop nor start time therefore gets an id that changes on every call.
    val endedAt = stoppedAt ?: startedAt ?: System.currentTimeMillis()
    // The recording id "demo-<start>-<end>" is stamped on every vision frame, so frames from
    // different recordings cannot be confused.
    val id = "demo-${startedAt ?: endedAt}-$endedAt"
    // Computed once for all frames. Each frame then takes the last qualifying offset from this
    // sorted list.
    val unpairedTouchOffsets = unpairedVisualTouchOffsetsMs()
    // associateBy keeps the last event for a repeated id, so a frame linked to a repeated id is
    // matched with that later event.
    val eventsById = events.associateBy { it.id }
    return DemoReplayEvidence(
        goal = goal,
        primaryPackage = primaryPackage().orEmpty(),
        workflowPackages = workflowPackages(),
        packageSequence = workflowPackageSequence(),
        traceDigest = toDemoTraceDigestLines(),
        actionEvidence = toDemoActionEvidencePacketsLines(),
        capturedEvents = events.toDemoRefinementLines(),
        compactTransitions = toDemoCompactTransitionLines(),
        compactTimeline = toDemoCompactTimelineLines(),
        finalExternalStateEvidence = toDemoFinalExternalStateEvidence(),
        visionFrames = durableDemoVisionFrames().mapIndexed { index, frame ->
            val semanticEvent = eventsById[frame.postActionEventId]
            // precedingUnlabeledTouchOffsetMs has no lower bound, so a touch that ended long before
            // this frame still qualifies. For example, a frame at 1000 with touches [200, 900, 1300, 1400]
            // gets 1300, because 1300 <= 1350 and 1400 is past the window. The value is null when
            // the frame has no offset or no touch qualifies.
            DemoReplayVisionFrame(
                offsetMs = frame.offsetMs,
                packageName = frame.packageName,
                className = frame.className.substringAfterLast('.'),
                method = frame.method,
                fingerprint = frame.fingerprint,
                path = frame.path,
                recordingId = id,
                recordingFrameIndex = index,
                // Latest unpaired touch that ended no more than 350 ms after this frame.
                precedingUnlabeledTouchOffsetMs = frame.offsetMs?.let { offset ->
                    unpairedTouchOffsets.lastOrNull { touchOffset -> touchOffset <= offset + 350L }
                },
                stageEligible = frame.stageEligible,
                postActionEventId = frame.postActionEventId,
                postActionType = when {
                    // A retained event gives its display name. An id with no matching event gives
                    // "unretained", and a frame with no id gives an empty string.
                    semanticEvent != null -> semanticEvent.type.displayName
                    frame.postActionEventId.isNotBlank() -> "unretained"
                    else -> ""
                },
                postActionCritical = semanticEvent?.isCriticalDemoVisualAction(events) == true,
            )
        },
        createdAt = endedAt,
    ).bounded()
}

// Offsets from the recording start of completed touches that have no nearby semantic action.
private fun DemoTraceSnapshot.unpairedVisualTouchOffsetsMs(): List<Long> {
    // Without a start time there is nothing to measure offsets from, so no frame gets a
    // precedingUnlabeledTouchOffsetMs. The filter below drops touches that ended before startedAt,
    // which would give negative offsets. The list is sorted because callers take its last match within a
    // window.
    val start = startedAt ?: return emptyList()
    // A touch counts as unpaired when no click, long click, select or scroll in the same package
    // lies within 750 ms of it.
    return events.asSequence()
        .filter { it.type == DemoTraceEventType.TouchInteractionEnd }
        .filter { touch -> touch.nearestDemoSemanticAction(events) == null }
        .map { touch -> touch.eventTime - start }
        .filter { offset -> offset >= 0L }
        .sorted()
        .toList()
}
