package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.json.JSONArray
import org.json.JSONObject

// Matched against the model name by prefix; the first matching entry wins.
private val OPENAI_STANDARD_PRICING = listOf(
    LocalModelPricing("gpt-5.2", 1.75, 0.175, 14.0),
    LocalModelPricing("gpt-5.2-chat-latest", 1.75, 0.175, 14.0),
    LocalModelPricing("gpt-5.1", 1.25, 0.125, 10.0),
    LocalModelPricing("gpt-5.1-chat-latest", 1.25, 0.125, 10.0),
    LocalModelPricing("gpt-5", 1.25, 0.125, 10.0),
    LocalModelPricing("gpt-5-chat-latest", 1.25, 0.125, 10.0),
    LocalModelPricing("gpt-5-mini", 0.25, 0.025, 2.0),
    LocalModelPricing("gpt-5-nano", 0.05, 0.005, 0.40),
    LocalModelPricing("gpt-4.1", 2.0, 0.50, 8.0),
    LocalModelPricing("gpt-4.1-mini", 0.40, 0.10, 1.60),
    LocalModelPricing("gpt-4.1-nano", 0.10, 0.025, 0.40),
    LocalModelPricing("gpt-4o", 2.50, 1.25, 10.0),
    LocalModelPricing("gpt-4o-mini", 0.15, 0.075, 0.60),
    LocalModelPricing("o3-mini", 1.10, 0.55, 4.40),
)

private fun String.indentLines(prefix: String): String {
    return lineSequence().joinToString("\n") { line -> "$prefix$line" }
}

/**
 * Returns null when there are no attachments. Otherwise a trimmed, non-blank text block comes
 * first, followed by one base64 data-URL image block per attachment.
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
 * Same shape as the OpenAI blocks, except each image uses a base64 "source" object carrying
 * media_type.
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
 * Matching is case-insensitive, and every role other than user or assistant maps to null.
 */
private fun String.normalizedConversationRole(): String? {
    return when (lowercase(Locale.US)) {
        "user" -> "user"
        "assistant" -> "assistant"
        else -> null
    }
}

/**
 * Leaves any existing cost untouched and prices only OpenAI-style models. Example with gpt-4o,
 * 2000 input, 1000 cached and 1000 output tokens: 1000×2.50 + 1000×1.25 + 1000×10.0 = 13750,
 * divided by one million is 0.01375, shown as "$0.01".
 */
internal fun RunTokenUsage.withEstimatedCost(config: LocalModelConfig): RunTokenUsage {
    if (estimatedCostUsd != null || !estimatedCost.isNullOrBlank()) return this
    val pricing = config.openAiPricing() ?: return this
    // When input is missing it is derived as total minus output, floored at zero. For example,
    // total 1500 and output 500 give 1000.
    val input = inputTokens ?: totalTokens?.minus(outputTokens ?: 0L)?.coerceAtLeast(0L) ?: 0L
    val output = outputTokens ?: 0L
    if (input <= 0L && output <= 0L) return this
    // Cached tokens are clamped to [0, input], so freshInput can never go negative.
    val cached = cachedTokens?.coerceAtLeast(0L)?.coerceAtMost(input) ?: 0L
    val freshInput = (input - cached).coerceAtLeast(0L)
    // Models without a cached rate bill cached tokens at the full input rate.
    val cachedRate = pricing.cachedInputPerMillionUsd ?: pricing.inputPerMillionUsd
    val costUsd = (
        freshInput * pricing.inputPerMillionUsd +
            cached * cachedRate +
            output * pricing.outputPerMillionUsd
    ) / 1_000_000.0
    // A non-positive cost leaves the usage without any cost fields.
    if (costUsd <= 0.0) return this
    return copy(
        estimatedCost = costUsd.formatEstimatedCost(),
        estimatedCostUsd = costUsd,
    )
}

private fun LocalModelConfig.openAiPricing(): LocalModelPricing? {
    if (provider != LocalModelProvider.DalraVexBeta && provider != LocalModelProvider.OpenAi) return null
    // The "openai/" prefix is stripped and the name lowercased before matching, so "openai/GPT-4o"
    // matches "gpt-4o".
    val normalized = model
        .removePrefix("openai/")
        .lowercase(Locale.US)
    return OPENAI_STANDARD_PRICING.firstOrNull { normalized.startsWith(it.modelPrefix) }
}

/**
 * Amounts under one cent keep four decimals, so 0.0042 gives "0.0042", and larger amounts keep
 * two, so 1.234 gives "1.23".
 */
private fun Double.formatEstimatedCost(): String {
    val amount = if (this < 0.01) {
        String.format(Locale.US, "%.4f", this)
    } else {
        String.format(Locale.US, "%.2f", this)
    }
    // The first "$" is a literal dollar sign, and the second interpolates amount.
    return "$$amount"
}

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
        // append rather than appendLine, so the "\n\n" below leaves exactly one blank line before
        // the attachments.
        append(userText)
        if (attachments.isNotEmpty()) {
            append("\n\n")
            appendLine("Attachments visible to the app:")
            attachments.forEach { appendLine("- $it") }
        }
    }
}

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

internal fun mockCompletion(
    userText: String,
    attachments: List<String>,
    recentContext: String,
    reason: String,
): LocalModelCompletion {
    // A blank request is shown as "the request", and long requests are cut to 240 characters.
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
    // No request is made, so requestCount is 0. Input tokens are estimated as length/4, at least
    // 1, so 10 characters give 2 input and 92 total.
    val usage = RunTokenUsage(
        requestCount = 0L,
        inputTokens = (userText.length / 4).coerceAtLeast(1).toLong(),
        outputTokens = 90L,
        totalTokens = (userText.length / 4).coerceAtLeast(1) + 90L,
    )
    return LocalModelCompletion(text = text, usage = usage, provider = "Local Mock", true)
}

internal fun localToolMockCompletion(
    toolId: String,
    sourceText: String,
    previousOutput: String?,
    reason: String,
): LocalModelCompletion {
    // Falls back to sourceText when previousOutput is null or blank.
    val previous = previousOutput?.takeIf { it.isNotBlank() } ?: sourceText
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
            // Any "http" substring, in any case, classifies the input as url_or_web.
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
    val usage = RunTokenUsage(
        requestCount = 0L,
        inputTokens = previous.length.div(4).coerceAtLeast(1).toLong(),
        outputTokens = text.length.div(4).coerceAtLeast(1).toLong(),
        totalTokens = previous.length.div(4).coerceAtLeast(1).toLong() + text.length.div(4).coerceAtLeast(1),
    )
    return LocalModelCompletion(text = text, usage = usage, provider = "Local Mock", true)
}

internal fun defaultLocalModelHttpClient(): OkHttpClient {
    // Restricts connections to HTTP/1.1. The 90-second read timeout bounds each wait for response
    // bytes.
    return OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
}

/**
 * A null on either side returns the other side unchanged. Fields are summed wherever at least one
 * side has a value.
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
    // The display string is rebuilt from the summed USD amount. Only when neither side has a USD
    // value does it fall back to other's text, then this one's.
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
 * Returns null only when both are null, and a single null counts as zero, so 5 + null gives 5.
 */
private fun Long?.sumNullable(other: Long?): Long? {
    if (this == null && other == null) return null
    return (this ?: 0L) + (other ?: 0L)
}

private fun Double?.sumNullable(other: Double?): Double? {
    if (this == null && other == null) return null
    return (this ?: 0.0) + (other ?: 0.0)
}
