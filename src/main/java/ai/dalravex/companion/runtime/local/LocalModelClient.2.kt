package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary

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

internal val FAST_PATH_OPENAI_TUNING = OpenAiRequestTuning("medium", "low")

internal val FAST_PATH_REPAIR_OPENAI_TUNING = OpenAiRequestTuning("low", "low")

internal val FAST_PATH_EXECUTION_REPAIR_OPENAI_TUNING = OpenAiRequestTuning("low", "low")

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

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes per image. The total limit below is twice that.
 */
private const val MAX_VISION_IMAGE_BYTES = 5 * 1024 * 1024

private const val MAX_VISION_TOTAL_BYTES = 10 * 1024 * 1024

private const val DEMO_TEXT_INPUT_CLUSTER_GAP_MS = 5_000L

private const val DEMO_TEXT_INPUT_FOCUS_WINDOW_MS = 5_000L

private const val MAX_DEMO_PACKET_CANDIDATES = 10

private const val MAX_DEMO_PRE_TEXT_CANDIDATES_PER_CLUSTER = 12

private const val MAX_DEMO_TRACE_DIGEST_CLUSTERS = 6

/**
 * Qualities in descending order, from 85 down to 36.
 */
private val VISION_JPEG_QUALITIES = intArrayOf(85, 72, 60, 48, 36)

internal fun SkillRunSummary.toSkillImprovementEvidence(): String {
    if (isSuccessfulImprovementSample()) {
        return toSuccessfulSkillImprovementEvidence()
    }
    return toDiagnosticSkillImprovementEvidence()
}

/**
 * Status is written as "completed" without reading it, because this is reached only through
 * isSuccessfulImprovementSample. Error, step and runtime note are left out, and the length caps
 * are shorter than in the diagnostic form.
 */
private fun SkillRunSummary.toSuccessfulSkillImprovementEvidence(): String = buildString {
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
    // A message equal to resultSummary or errorSummary is skipped, so the same text does not
    // appear twice.
    message
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.takeIf { it != resultSummary && it != errorSummary }
        ?.let { appendLine("- runtime note: ${it.take(520)}") }
    if (fallbackRequired) {
        appendLine("- fallback: required")
    }
}.trim()

/**
 * Writes one line with no runId. Each field is capped, at 240 to 260 characters and 160 for the
 * step, so that many runs fit together.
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
 * All three conditions must hold. A completed run that needed a fallback or left an error text is
 * reported through the diagnostic format instead.
 */
private fun SkillRunSummary.isSuccessfulImprovementSample(): Boolean =
    status == SkillRunStatus.Completed &&
        !fallbackRequired &&
        errorSummary.isNullOrBlank()

internal fun String.toSkillImprovementCompactExcerpt(): String {
    // Only lines trimmed at the end are tested, so an indented "  - " bullet keeps its leading
    // spaces and is dropped. Only frontmatter keys, the listed headings and top-level bullets
    // survive, up to 90 lines.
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
    // If no line matched, the first 3,200 raw characters are used instead. Either result is capped
    // at 4,200 characters.
    return important.ifBlank { take(3200) }.take(4200)
}

internal fun LocalModelConfig.preferredOpenAiTokenParameter(): OpenAiTokenParameter {
    // Other providers always get MaxTokens, whatever the model name.
    if (
        provider != LocalModelProvider.DalraVexBeta &&
        provider != LocalModelProvider.OpenAi
    ) return OpenAiTokenParameter.MaxTokens
    return if (model.prefersMaxCompletionTokens()) {
        OpenAiTokenParameter.MaxCompletionTokens
    } else {
        OpenAiTokenParameter.MaxTokens
    }
}

/**
 * Case-insensitive prefix test, so "GPT-5.4" and "o3-mini" both return true.
 */
private fun String.prefersMaxCompletionTokens(): Boolean {
    val normalized = lowercase()
    return normalized.startsWith("gpt-5") ||
        normalized.startsWith("o1") ||
        normalized.startsWith("o3") ||
        normalized.startsWith("o4")
}

internal fun LocalModelConfig.supportsOpenAiReasoningTuning(): Boolean {
    if (
        provider != LocalModelProvider.DalraVexBeta &&
        provider != LocalModelProvider.OpenAi
    ) return false
    // Narrower than prefersMaxCompletionTokens: o1, o3 and o4 models get the completion-token
    // parameter but no reasoning tuning.
    return model.lowercase().startsWith("gpt-5")
}

/**
 * All three must appear, in any case: "unsupported", the given parameter, and one of the two token
 * parameter names.
 */
internal fun String.isUnsupportedTokenParameter(parameter: String): Boolean =
    contains("unsupported", ignoreCase = true) &&
        contains(parameter, ignoreCase = true) &&
        (contains("max_tokens", ignoreCase = true) ||
            contains("max_completion_tokens", ignoreCase = true))
