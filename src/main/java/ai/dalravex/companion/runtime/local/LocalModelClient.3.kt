package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.ui.screens.SetupFormUiState
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject

private fun SetupFormUiState.toLocalModelConfig(): LocalModelConfig {
    val provider = appModelProvider
    val rawModel = appModelId.trim()
    // For Beta the key is the gateway token, and only while it is still usable; otherwise it is
    // empty and the status below explains why.
    val apiKey = when (provider) {
        LocalModelProvider.DalraVexBeta ->
            gatewayAccessToken.takeIf { isGatewayAccessUsable(it, gatewayAccessTokenExpiresAt) }
                .orEmpty()

        else -> appApiKey
    }.trim()
    // A leading provider prefix is stripped, so "openai/x" is sent as "x"; a blank id falls back
    // to the provider default.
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
    val baseUrl = when (provider) {
        LocalModelProvider.DalraVexBeta ->
            dalraVexGatewayUrl(
                base = "https://api.companion.example",
                path = "/v1/chat/completions",
            )
        LocalModelProvider.OpenAi -> "https://api.openai.com/v1/chat/completions"
        LocalModelProvider.DeepSeek -> "https://api.deepseek.com/v1/chat/completions"
        LocalModelProvider.Anthropic -> "https://api.anthropic.com/v1/messages"
    }
    // Beta access is checked first because an unusable gateway token leaves apiKey empty, and
    // "invitation required" or "access expired" says more than "API key missing".
    val status = when {
        provider == LocalModelProvider.DalraVexBeta &&
            !isGatewayAccessUsable(
                token = gatewayAccessToken,
                expiresAtMs = gatewayAccessTokenExpiresAt,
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
        providerKey = provider.label,
        model = model,
        apiKey = apiKey,
        baseUrl = baseUrl,
        keyStatus = status,
    )
}

private fun JSONObject.toRunTokenUsage(): RunTokenUsage? {
    val requestCount = optionalLong("requestCount") ?: optionalLong("request_count") ?: 1L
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
    // When no total is reported, present parts are summed: input 120 and output 30 give 150, input
    // 120 alone gives 120, and neither gives null.
    val totalTokens = optionalLong("totalTokens")
        ?: optionalLong("total_tokens")
        ?: optionalLong("total")
        ?: listOfNotNull(inputTokens, outputTokens).takeIf { it.isNotEmpty() }?.sum()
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
    // A "cost" object's total is tried before a plain "cost" value, so an object under that key is
    // not misread.
    val estimatedCostUsd = optionalDouble("estimatedCostUsd")
        ?: optionalDouble("estimated_cost_usd")
        ?: optionalDouble("estimatedCost")
        ?: optionalDouble("estimated_cost")
        ?: optionalDouble("costUsd")
        ?: optionalDouble("cost_usd")
        ?: optJSONObject("cost")?.optionalDouble("total")
        ?: optionalDouble("cost")
    // A numeric cost is formatted and wins; the text fields are read only when no numeric cost was
    // found.
    val estimatedCost = estimatedCostUsd?.formatEstimatedCost()
        ?: optionalText("estimatedCost")
        ?: optionalText("estimated_cost")
        ?: optionalText("cost")
        ?: optionalText("costUsd")
        ?: optionalText("cost_usd")
    // requestCount alone does not count as usage, since it defaults to 1; with no other field the
    // result is null.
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
 * The result is never null, even when both counts are absent; requestCount is always 1.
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
 * Only blocks of type "text" count; blank ones are dropped and the rest are joined with a blank
 * line.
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
    optJSONArray("choices")?.optJSONObject(0)?.let { choice ->
        // A present message wins even when its content is blank.
        (
            choice.optJSONObject("message")?.messageContentText()
                ?: choice.optString("text").takeIf(String::isNotBlank)
            )?.let { return it.trim() }
    }
    // Response-style bodies without choices fall back to output_text, then the output array.
    optString("output_text").takeIf(String::isNotBlank)?.let { return it.trim() }
    optJSONArray("output")?.toOpenAiOutputText()?.takeIf(String::isNotBlank)?.let { return it }
    return ""
}

/**
 * Gives e.g. "finish_reason=length, status=completed", or an empty string when neither is present.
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
 * The first choice's finish_reason is preferred over the top-level status.
 */
private fun JSONObject.openAiCompatibleFinishReason(): String? {
    optJSONArray("choices")?.optJSONObject(0)?.let { choice ->
        choice.optString("finish_reason").takeIf(String::isNotBlank)?.let { return it }
    }
    optString("status").takeIf(String::isNotBlank)?.let { return it }
    return null
}

/**
 * Both values mean the output was cut off by the token limit.
 */
private fun String.isLengthLimitReason(): Boolean =
    equals("length", ignoreCase = true) || equals("max_tokens", ignoreCase = true)

private fun JSONObject.messageContentText(): String =
    when (val content = opt("content")) {
        is String -> content.trim()
        is JSONArray -> content.toOpenAiContentArrayText()
        else -> optString("text").trim()
    }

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
 * Errors are recognised by message text, so the thrown message must keep this phrase.
 */
private fun Throwable.isBlankAssistantContentError(): Boolean =
    message?.contains("did not include assistant content", ignoreCase = true) == true

/**
 * Retry on blank assistant content, on a timeout anywhere in the cause chain, or on a 401 whose
 * joined messages name missing_scope and model.request, even when spread across causes.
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
 * This matches the "finish_reason=..." wording built by openAiCompatibleFinishReasonSummary;
 * changing that format breaks this check.
 */
private fun Throwable.isLengthLimitedBlankAssistantContentError(): Boolean =
    isBlankAssistantContentError() &&
        (
            message?.contains("finish_reason=length", ignoreCase = true) == true ||
                message?.contains("stop_reason=max_tokens", ignoreCase = true) == true
            )

/**
 * The first LocalModelResponseException from the outermost throwable inward supplies the usage.
 */
fun Throwable.localModelTokenUsageOrNull(): RunTokenUsage? =
    generateSequence(this) { it.cause }
        .filterIsInstance<LocalModelResponseException>()
        .firstOrNull()
        ?.tokenUsage
