package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Qualities are tried from highest to lowest, and the first encoding that fits the byte budget
 * wins.
 */
private val VISION_JPEG_QUALITIES = intArrayOf(85, 72, 60, 48, 36)

fun Throwable.withAccumulatedLocalModelTokenUsage(
    accumulatedUsage: RunTokenUsage?
): Throwable {
    // When neither usage is present, the original throwable is returned unchanged. Otherwise it is
    // wrapped as the cause, with the merged usage attached.
    val totalUsage = accumulatedUsage.merge(localModelTokenUsageOrNull()) ?: return this
    return LocalModelResponseException(message ?: javaClass.simpleName, totalUsage, this)
}

/**
 * Negative values are treated as absent.
 */
private fun JSONObject.optionalLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name).takeIf { it >= 0L } else null

/**
 * Accepts numbers or numeric strings with an optional leading "$", such as "$0.25". NaN, infinite
 * and negative values give null.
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

private fun JSONObject.optionalText(name: String): String? =
    optString(name).trim().takeIf { has(name) && it.isNotBlank() }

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

internal fun JSONArray.putUserMessageIfNotBlank(
    content: String,
    contentBlocks: JSONArray? = null
): JSONArray {
    val normalizedContent = content.trim()
    // A non-empty block array replaces the text content entirely. An empty array falls back to the
    // trimmed text, and blank text with no blocks adds nothing.
    if (contentBlocks != null && contentBlocks.length() > 0) {
        put(
            JSONObject()
                .put("role", "user")
                .put("content", contentBlocks)
        )
        return this
    }
    if (normalizedContent.isNotBlank()) {
        put(
            JSONObject()
                .put("role", "user")
                .put("content", normalizedContent)
        )
    }
    return this
}

internal fun LocalModelConfig.visionAttachmentsFrom(sourceText: String): List<LocalVisionAttachment> {
    // Other providers get no attachments, and no image files are read for them.
    if (
        provider !in setOf(
            LocalModelProvider.DalraVexBeta,
            LocalModelProvider.OpenAi,
            LocalModelProvider.Anthropic
        )
    ) {
        return emptyList()
    }

    return buildVisionAttachmentSpecs(
        sourceText = sourceText,
        totalByteLimit = 10_485_760,
        perImageByteLimit = 5_242_880
    ).mapNotNull { specification ->
        specification.path.toVisionAttachment(maxBytes = specification.maxBytes).also { attachment ->
            if (attachment == null) {
                // A path that cannot be prepared is dropped, and its share of the budget is not
                // given to the other images.
                Log.w("LocalModelClient", "Unable to prepare vision attachment without exceeding its shared byte budget: ${specification.path}")
            }
        }
    }
}

fun buildVisionAttachmentSpecs(
    sourceText: String,
    totalByteLimit: Int,
    perImageByteLimit: Int
): List<LocalVisionAttachmentSpec> {
    val candidatePaths = sourceText.localImagePaths()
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

internal fun String.visionReminderPrompt(): String {
    // Uses the same path detection as the attachments, but only on the text, so it does not check
    // that any file was attached.
    return if (localImagePaths().isEmpty()) {
        ""
    } else {
        "The shared image attachment(s) are included as vision input. Use them directly for visual understanding when needed."
    }
}

internal fun String.localImagePaths(): List<String> {
    val explicitPathPattern = Regex(
        pattern = "local path:\\s*([^\\n\\r]+)",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    val absolutePathPattern = Regex(
        pattern = "(?:^|\\s)(/[^\\n\\r,]+?\\.(?:png|jpe?g|webp|gif|bmp))(?:\\s|$)",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    // Explicit "local path:" matches come before bare absolute paths. Trailing punctuation is
    // trimmed before distinct(), so "/a.png." and "/a.png" merge, keeping first-seen order.
    return (
        explicitPathPattern.findAll(this).mapNotNull { match -> match.groups[1]?.value?.trim() } +
            absolutePathPattern.findAll(this).mapNotNull { match -> match.groups[1]?.value?.trim() }
        )
        .map { it.trimEnd('.', ',', ';', ')', ']') }
        .distinct()
}

private fun String.toVisionAttachment(maxBytes: Int): LocalVisionAttachment? {
    if (maxBytes <= 0) return null

    val file = File(this)
    if (!file.exists() || !file.isFile) return null

    val (data, mimeType) = file.toCompressedVisionBytes(maxBytes = maxBytes) ?: return null
    // Rechecks the result against both the per-image budget and the fixed 5 MiB ceiling, so an
    // oversized encoding is never sent.
    if (data.isEmpty() || data.size > maxBytes || data.size > 5_242_880) return null

    return LocalVisionAttachment(
        path = file.absolutePath,
        mimeType = mimeType,
        base64Data = Base64.encodeToString(data, Base64.NO_WRAP)
    )
}

private fun File.toCompressedVisionBytes(maxBytes: Int): Pair<ByteArray, String>? {
    // Reads only the dimensions, so an unreadable or non-image file returns null before any pixels
    // are decoded.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(absolutePath, bounds)
    val sourceWidth = bounds.outWidth
    val sourceHeight = bounds.outHeight
    if (sourceWidth <= 0 || sourceHeight <= 0) return null

    // Images smaller than 1536 start at their own long edge and are never upscaled.
    var targetLongEdge = minOf(
        1536,
        maxOf(sourceWidth, sourceHeight)
    )

    while (true) {
        val bitmap = decodeVisionBitmap(targetLongEdge) ?: return null
        try {
            val encoded = VISION_JPEG_QUALITIES
                .firstNotNullOfOrNull { quality ->
                    bitmap.toJpegBytes(quality).takeIf { it.size <= maxBytes }
                }
            if (encoded != null) {
                return encoded to "image/jpeg"
            }
        } finally {
            // Recycles in finally so each attempt frees its bitmap, whether it returns, moves on
            // to a smaller size or throws.
            bitmap.recycle()
        }

        // At the 384 floor no smaller size is tried, so an image that fails at every quality here
        // gets no attachment.
        if (targetLongEdge <= 384) {
            return null
        }
        // Shrinks the long edge by a quarter with a floor of 384. From 1536 this gives 1152, 864,
        // 648, 486, then 384, and then the loop gives up.
        targetLongEdge = maxOf(
            384,
            targetLongEdge * 3 / 4
        )
    }
}

private fun File.decodeVisionBitmap(targetLongEdge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(absolutePath, bounds)
    val width = bounds.outWidth
    val height = bounds.outHeight
    if (width <= 0 || height <= 0) return null

    var sampleSize = 1
    // Doubles the power-of-two sample size until each side is at most twice the target, so the
    // decode is coarse but never below target. For example, 4000x3000 with target 1536 gives
    // sampleSize 2 and a 2000x1500 decode, which is then scaled by 0.768 to 1536x1152.
    while (width / sampleSize > targetLongEdge * 2 || height / sampleSize > targetLongEdge * 2) {
        sampleSize *= 2
    }

    val sampled = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val source = BitmapFactory.decodeFile(absolutePath, sampled) ?: return null
    val longEdge = maxOf(source.width, source.height)
    // A sampled decode that already fits the target is returned without a second scaled copy.
    if (longEdge <= targetLongEdge) return source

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

private fun Bitmap.toJpegBytes(quality: Int): ByteArray {
    val output = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, output)
    return output.toByteArray()
}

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

internal fun demoSkillRefinementUserPrompt(
    evidence: DemoReplayEvidence,
    fallbackMarkdown: String,
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    imagesAttached: Boolean = true
): String {
    val promptEvidence = evidence.toDemoModelPromptEvidence(actionEvidenceLimit)
    // Computed once because both the snapshot timeline section and the screenshot frame section
    // use it.
    val frameTimeline = evidence.visionFrameLines(imagesAttached = imagesAttached)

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
    ${fallbackMarkdown.redactDemoPromptAccountIdentity().toDemoSkillPromptSummary(maxLength = 3_200)}

    Rewrite this into a cleaner, reusable SKILL.md draft. When the goal was omitted, the seed name and description are placeholders rather than the intended identity. Keep the result concise and practical.
    """.trimIndent()
}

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
