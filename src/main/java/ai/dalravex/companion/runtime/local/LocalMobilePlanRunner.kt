package ai.dalravex.companion.runtime.local

import android.content.res.Resources
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs android_run_mobile_plan. Every step goes through the registry's own phone tools (runTool),
 * so a plan step is dispatched exactly as the same single tool call would be; the runner only
 * orders the steps, retries them, checks targets on screen and reports where the plan ended.
 */
internal class LocalMobilePlanRunner(
    private val runTool: suspend (toolId: String, input: String) -> LocalToolResult,
) {
    /** Set when a dispatch of the current step moved to another app or window. */
    private var leftScreen = false

    suspend fun run(input: String): LocalToolResult {
        val plan = runCatching { parseMobilePlan(input) }.getOrElse { error ->
            return LocalToolResult("DalraVex Plan", "Plan not run: ${error.message ?: "the input is not a JSON plan."}")
        }
        if (plan.steps.isEmpty()) return LocalToolResult("DalraVex Plan", "Plan not run: it has no steps.")
        val results = mutableListOf<MobilePlanStepResult>()
        var status = LocalMobilePlanExecutionStatus.Completed
        var failed: MobilePlanStepResult? = null
        for ((position, step) in plan.steps.withIndex()) {
            leftScreen = false
            val result = runStep(step)
            results += result
            if (!result.ok && !step.optional) {
                if (failed == null) failed = result
                if (plan.stopOnFailure) {
                    status = LocalMobilePlanExecutionStatus.Blocked
                    break
                }
            }
            val next = plan.steps.getOrNull(position + 1) ?: break
            // A step that left the app or window leads onto a screen the plan has not seen; the
            // plan goes on only when the next step checks that screen first.
            if (result.ok && step.action != "open_app" && leftScreen && next.action !in CHECKPOINT_ACTIONS) {
                status = LocalMobilePlanExecutionStatus.Paused
                break
            }
            if (plan.delayAfterStepMs > 0) delay(plan.delayAfterStepMs)
        }
        if (failed != null && status == LocalMobilePlanExecutionStatus.Completed) status = LocalMobilePlanExecutionStatus.Blocked
        val screen = if (status == LocalMobilePlanExecutionStatus.Completed) null else snapshot("")
        val execution = LocalMobilePlanExecution(
            status = status,
            executedStepCount = results.size,
            totalStepCount = plan.steps.size,
            failedStepIndex = failed?.index,
            failedAction = failed?.action,
            failedTarget = failed?.target,
            failureReason = failed?.detail,
            currentScreenState = screen,
            uiActions = results.mapNotNull { it.uiAction },
        )
        val verifySteps = results.filter { it.action == "verify" }
        return LocalToolResult(
            title = "DalraVex Plan",
            output = renderPlanOutput(execution, results, plan),
            uiActionBeforeState = results.firstNotNullOfOrNull { it.uiActionBeforeState },
            stableUiVerificationPassed = status == LocalMobilePlanExecutionStatus.Completed &&
                verifySteps.isNotEmpty() && verifySteps.all { it.ok },
            uiAction = results.lastOrNull { it.uiAction != null }?.uiAction,
            mobilePlanExecution = execution,
            postActionUiOutcome = results.lastOrNull { it.postActionUiOutcome != null }?.postActionUiOutcome,
        )
    }

    /** Runs one step, retrying a failed attempt after retryDelayMs while attempts remain. */
    private suspend fun runStep(step: MobilePlanStep): MobilePlanStepResult {
        var result = attemptStep(step)
        repeat((step.attempts - 1).coerceAtLeast(0)) {
            if (result.ok) return result
            delay(step.retryDelayMs)
            result = attemptStep(step)
        }
        return result
    }

    private suspend fun attemptStep(step: MobilePlanStep): MobilePlanStepResult = when (step.action) {
        "open_app" -> dispatch(step, listOf("android_open_app" to JSONObject().put("app", step.appOrTarget.orEmpty())))
        "tap" -> dispatch(step, tapCalls(step))
        "type" -> dispatch(
            step,
            listOf(
                "accessibility_type_text" to JSONObject()
                    .put("text", step.text.orEmpty())
                    .putOpt("ref", step.ref)
                    .putOpt("target", step.inputFallbackTarget)
                    .put("replace", step.replace),
            ),
        )
        "press" -> dispatch(step, listOf("accessibility_press" to JSONObject().put("key", step.keyOrTarget.orEmpty())))
        "scroll" -> dispatch(step, listOf("accessibility_scroll" to scrollInput(step)))
        "swipe" -> swipeCall(step)?.let { dispatch(step, listOf(it)) }
            ?: stepResult(step, false, "Swipe needs startX/startY/endX/endY or their ratios.")
        "wait" -> {
            delay(step.waitMs)
            stepResult(step, true, "Waited ${step.waitMs} ms.")
        }
        "wait_for" -> waitFor(step)
        "verify" -> verify(step)
        "press_until" -> repeatUntilVisible(step, "accessibility_press", JSONObject().put("key", step.key ?: "back"))
        "scroll_until" -> repeatUntilVisible(step, "accessibility_scroll", scrollInput(step))
        else -> stepResult(step, false, "Unsupported action `${step.action}`.")
    }

    /** Selectors of a tap in the order they are tried: ref, labels, resource ID, then the point. */
    private fun tapCalls(step: MobilePlanStep): List<Pair<String, JSONObject>> = buildList {
        step.ref?.let { add("accessibility_click" to JSONObject().put("ref", it)) }
        (listOfNotNull(step.target) + step.alternatives + listOfNotNull(step.text))
            .map { it.trim() }.filter { it.isNotBlank() }.distinct()
            .forEach { add("accessibility_click" to JSONObject().put("query", it).putOpt("role", step.role)) }
        step.resourceId?.let { add("accessibility_click" to JSONObject().put("resourceId", it)) }
        val point = step.pointInput
        if (point != null && (isEmpty() || step.allowPointFallback)) add("accessibility_tap" to JSONObject(point))
    }

    private fun scrollInput(step: MobilePlanStep): JSONObject {
        val horizontal = step.raw.optString("axis").equals("horizontal", ignoreCase = true)
        val container = step.raw.optString("container").ifBlank { null }
        return JSONObject()
            .put("direction", step.direction ?: if (horizontal) "right" else "down")
            .putOpt("ref", step.ref)
            .putOpt("query", container ?: if (step.action == "scroll") step.target else null)
    }

    private fun swipeCall(step: MobilePlanStep): Pair<String, JSONObject>? {
        val raw = step.raw
        if (listOf("startX", "startY", "endX", "endY").all { raw.has(it) }) {
            return "accessibility_swipe" to JSONObject()
                .put("startX", raw.optInt("startX")).put("startY", raw.optInt("startY"))
                .put("endX", raw.optInt("endX")).put("endY", raw.optInt("endY"))
        }
        if (!listOf("startXRatio", "startYRatio", "endXRatio", "endYRatio").all { raw.has(it) }) return null
        val ratios = MobilePlanViewportSwipeRatios(
            startXRatio = raw.optDouble("startXRatio").toFloat(),
            startYRatio = raw.optDouble("startYRatio").toFloat(),
            endXRatio = raw.optDouble("endXRatio").toFloat(),
            endYRatio = raw.optDouble("endYRatio").toFloat(),
        )
        val metrics = Resources.getSystem().displayMetrics
        return "accessibility_swipe" to JSONObject()
            .put("startX", (ratios.startXRatio * metrics.widthPixels).toInt())
            .put("startY", (ratios.startYRatio * metrics.heightPixels).toInt())
            .put("endX", (ratios.endXRatio * metrics.widthPixels).toInt())
            .put("endY", (ratios.endYRatio * metrics.heightPixels).toInt())
    }

    /**
     * Tries the calls in turn until one dispatches, reading the screen before and after so the
     * step reports whether the visible state changed.
     */
    private suspend fun dispatch(step: MobilePlanStep, calls: List<Pair<String, JSONObject>>): MobilePlanStepResult {
        if (calls.isEmpty()) return stepResult(step, false, "The step names no target.")
        var last: Pair<PendingUiActionVerification, LocalToolResult>? = null
        for ((toolId, input) in calls) {
            val pending = PendingUiActionVerification(toolId, snapshot(""))
            val result = runTool(toolId, input.toString())
            last = pending to result
            if (result.dispatched()) break
        }
        val (pending, result) = requireNotNull(last)
        val ok = result.dispatched()
        val after = if (ok) snapshot("") else null
        val outcome = after?.let { compareUiActionStates(pending.beforeState, it).outcome }
        if (after != null && screenIdentity(after) != screenIdentity(pending.beforeState)) leftScreen = true
        return stepResult(
            step = step,
            ok = ok,
            detail = result.output.firstLine(),
            postActionUiOutcome = outcome,
            uiActionBeforeState = pending.beforeState,
            uiAction = result.uiAction,
        )
    }

    private suspend fun waitFor(step: MobilePlanStep): MobilePlanStepResult {
        val deadline = System.currentTimeMillis() + step.timeoutMs
        while (true) {
            val found = if (step.orderedTargets().isEmpty()) {
                step.app?.let { app -> runTool("android_current_app", "").output.contains(app, ignoreCase = true) } ?: false
            } else {
                firstVisible(step) != null
            }
            if (found) return stepResult(step, true, "Found ${step.shortLabel.orEmpty()}.")
            if (System.currentTimeMillis() >= deadline) {
                return stepResult(step, false, "`${step.shortLabel.orEmpty()}` did not appear within ${step.timeoutMs} ms.")
            }
            delay(POLL_MS)
        }
    }

    /** Checks the condition now and, while it fails, again until timeoutMs has passed. */
    private suspend fun verify(step: MobilePlanStep): MobilePlanStepResult {
        val condition = step.verifyCondition
        val deadline = System.currentTimeMillis() + step.timeoutMs
        while (true) {
            val row = firstVisible(step)
            val flags = row?.let { Regex("""\[([^\]]*)]""").find(it)?.groupValues?.get(1)?.split(',') }.orEmpty()
            val passed = when (condition) {
                "absent" -> row == null
                "checked" -> "checked" in flags
                "unchecked" -> row != null && "checked" !in flags
                "selected" -> "selected" in flags
                "unselected" -> row != null && "selected" !in flags
                else -> row != null
            }
            if (passed) return stepResult(step, true, "Verified ${step.shortLabel.orEmpty()} is $condition.")
            if (System.currentTimeMillis() >= deadline) {
                return stepResult(step, false, "Verification failed: ${step.shortLabel.orEmpty()} is not $condition.")
            }
            delay(POLL_MS)
        }
    }

    /** press_until and scroll_until: act up to maxScrolls times until a target shows. */
    private suspend fun repeatUntilVisible(step: MobilePlanStep, toolId: String, input: JSONObject): MobilePlanStepResult {
        val actions = mutableListOf<LocalUiActionResult>()
        repeat(step.maxScrolls + 1) { round ->
            if (firstVisible(step) != null) {
                return stepResult(step, true, "Reached ${step.shortLabel.orEmpty()} after $round actions.", uiAction = actions.lastOrNull())
            }
            if (round == step.maxScrolls) return@repeat
            val result = runTool(toolId, input.toString())
            result.uiAction?.let { actions += it }
            if (!result.dispatched()) return stepResult(step, false, result.output.firstLine(), uiAction = result.uiAction)
            delay(step.retryDelayMs)
        }
        return stepResult(step, false, "`${step.shortLabel.orEmpty()}` not reached after ${step.maxScrolls} actions.", uiAction = actions.lastOrNull())
    }

    /** The first screen row matching one of the step's targets, or null when none shows. */
    private suspend fun firstVisible(step: MobilePlanStep): String? =
        step.orderedTargets().firstNotNullOfOrNull { target ->
            snapshot(JSONObject().put("query", target).putOpt("role", step.role).put("limit", 1).toString())
                .takeIf { MATCH_COUNT.find(it)?.groupValues?.get(1)?.toIntOrNull()?.let { count -> count > 0 } == true }
                ?.lineSequence()?.firstOrNull { it.trimStart().startsWith("- ref=") }
        }

    private suspend fun snapshot(input: String): String = runTool("accessibility_snapshot", input).output

    private fun stepResult(
        step: MobilePlanStep,
        ok: Boolean,
        detail: String,
        postActionUiOutcome: LocalPostActionUiOutcome? = null,
        uiActionBeforeState: String? = null,
        uiAction: LocalUiActionResult? = null,
    ): MobilePlanStepResult {
        val skipped = !ok && step.optional
        val label = step.shortLabel?.let { " \"$it\"" }.orEmpty()
        val state = when {
            skipped -> "skipped (optional)"
            !ok -> "failed"
            postActionUiOutcome != null -> "ok, ui ${postActionUiOutcome.wireValue}"
            else -> "ok"
        }
        return MobilePlanStepResult(
            index = step.index,
            action = step.action,
            target = step.shortLabel,
            ok = ok,
            detail = detail,
            postActionUiOutcome = postActionUiOutcome,
            uiActionBeforeState = uiActionBeforeState,
            summaryLine = "${step.index + 1}. ${step.action}$label: $state${if (!ok) " - $detail" else ""}",
            stateMayHaveChanged = uiAction?.stateMayHaveChanged ?: false,
            wroteIntoEmptyEditable = uiAction?.wroteIntoEmptyEditable ?: false,
            wroteIntoFreshEditableSurface = uiAction?.wroteIntoFreshEditableSurface ?: false,
            uiAction = uiAction,
        )
    }

    /** Package and window class lines of a screen read, which change when the step left it. */
    private fun screenIdentity(state: String): List<String> =
        state.lineSequence().map { it.trim() }.filter { it.startsWith("Package:") || it.startsWith("Window class:") }.toList()

    private fun renderPlanOutput(execution: LocalMobilePlanExecution, results: List<MobilePlanStepResult>, plan: MobilePlan): String = buildString {
        append("plan_status: ${execution.status.name.lowercase(Locale.US)} (${execution.executedStepCount}/${execution.totalStepCount} steps run)\n")
        results.forEach { append(it.summaryLine).append('\n') }
        when (execution.status) {
            LocalMobilePlanExecutionStatus.Completed -> Unit
            LocalMobilePlanExecutionStatus.Paused -> append(
                "Paused on a new screen; continue with the remaining ${plan.steps.size - execution.executedStepCount} steps from this state.\n",
            )
            LocalMobilePlanExecutionStatus.Blocked -> append(
                "Blocked at step ${(execution.failedStepIndex ?: 0) + 1} (${execution.failedAction}): ${execution.failureReason}\n" +
                    "Resume with a revised plan of the remaining steps, using the refs below.\n",
            )
        }
        execution.currentScreenState?.let { append("screen_state:\n").append(it.takeForTool(SCREEN_STATE_LIMIT)) }
    }.trim()

    private fun String.firstLine(): String = lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    private fun LocalToolResult.dispatched(): Boolean =
        uiAction?.dispatchSucceeded ?: !FAILURE_TEXT.containsMatchIn(output)

    private companion object {
        const val POLL_MS = 250L
        const val SCREEN_STATE_LIMIT = 4_000
        val CHECKPOINT_ACTIONS = setOf("open_app", "wait", "wait_for", "verify", "press_until", "scroll_until")
        val MATCH_COUNT = Regex("""matches=\d+/(\d+)""")
        val FAILURE_TEXT = Regex("""(?i)\b(failed|not connected|not found|could not|cannot|invalid|no visible|is empty)\b""")
    }
}

/**
 * Parses a plan input: {"steps": [...]} with plan-level options in either naming style, or a bare
 * step array. A step's "anchor" may name an entry of "anchors"; `{{name}}` in a step's strings is
 * replaced by the value from "parameters" (or params, inputs, variables).
 */
internal fun parseMobilePlan(input: String): MobilePlan {
    val trimmed = input.trim()
    val json = if (trimmed.startsWith("[")) JSONObject().put("steps", JSONArray(trimmed)) else JSONObject(trimmed)
    val steps = json.optJSONArray("steps") ?: JSONArray()
    val anchors = json.optJSONObject("anchors") ?: JSONObject()
    val values = listOf("parameters", "params", "inputs", "variables")
        .firstNotNullOfOrNull { json.optJSONObject(it) } ?: JSONObject()
    val attempts = json.optInt("attempts", json.optInt("retries", 0) + 1).coerceAtLeast(1)
    val retryDelayMs = json.optLong("retryDelayMs", json.optLong("retry_delay_ms", DEFAULT_RETRY_DELAY_MS))
    return MobilePlan(
        steps = (0 until steps.length()).mapNotNull { index ->
            steps.optJSONObject(index)?.let { raw -> parseMobilePlanStep(index, substituted(raw, values), anchors, attempts, retryDelayMs) }
        },
        stopOnFailure = json.optBoolean("stopOnFailure", json.optBoolean("stop_on_failure", true)),
        delayAfterStepMs = listOf("delayAfterStepMs", "delay_after_step_ms", "stepDelayMs", "step_delay_ms")
            .firstOrNull { json.has(it) }?.let { json.optLong(it) } ?: DEFAULT_STEP_DELAY_MS,
    )
}

private fun substituted(raw: JSONObject, values: JSONObject): JSONObject {
    if (values.length() == 0) return raw
    var text = raw.toString()
    values.keys().forEach { key ->
        val quoted = JSONObject.quote(values.optString(key))
        text = text.replace("{{$key}}", quoted.substring(1, quoted.length - 1))
    }
    return JSONObject(text)
}

private fun parseMobilePlanStep(index: Int, raw: JSONObject, anchors: JSONObject, attempts: Int, retryDelayMs: Long): MobilePlanStep {
    val anchor = raw.optJSONObject("anchor") ?: raw.optString("anchor").takeIf { it.isNotBlank() }?.let { anchors.optJSONObject(it) }
    fun string(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> raw.optString(key).trim().takeIf { raw.has(key) && !raw.isNull(key) && it.isNotBlank() } }
            ?: keys.firstNotNullOfOrNull { key -> anchor?.optString(key)?.trim()?.takeIf { it.isNotBlank() } }
    val action = raw.optString("action").trim().lowercase(Locale.US)
    val alternatives = when (val value = raw.opt("alternatives") ?: anchor?.opt("alternatives")) {
        is JSONArray -> (0 until value.length()).mapNotNull { value.optString(it).trim().takeIf(String::isNotBlank) }
        is String -> listOf(value.trim()).filter { it.isNotBlank() }
        else -> emptyList()
    }
    return MobilePlanStep(
        index = index,
        action = action,
        optional = raw.optBoolean("optional", false),
        raw = raw,
        anchor = anchor,
        target = string("target", "query", "label"),
        ref = string("ref"),
        resourceId = string("resourceId", "resource_id"),
        text = string("text", "value"),
        alternatives = alternatives,
        role = string("role"),
        positionHint = string("positionHint", "position_hint"),
        app = string("app", "package"),
        uri = string("uri", "url"),
        key = string("key", "button"),
        direction = string("direction"),
        waitMs = raw.optLong("waitMs", raw.optLong("ms", raw.optLong("durationMs", DEFAULT_WAIT_MS))),
        timeoutMs = raw.optLong("timeoutMs", raw.optLong("timeout_ms", DEFAULT_TIMEOUT_MS)),
        attempts = raw.optInt("attempts", attempts).coerceAtLeast(1),
        retryDelayMs = raw.optLong("retryDelayMs", raw.optLong("retry_delay_ms", retryDelayMs)),
        maxScrolls = raw.optInt("maxScrolls", raw.optInt("maxPresses", raw.optInt("max_presses", DEFAULT_MAX_REPEATS))),
        replace = raw.optBoolean("replace", false),
        verifyCondition = raw.optString("condition").trim().lowercase(Locale.US).ifBlank { "present" },
    )
}

private const val DEFAULT_STEP_DELAY_MS = 300L
private const val DEFAULT_RETRY_DELAY_MS = 400L
private const val DEFAULT_WAIT_MS = 1_000L
private const val DEFAULT_TIMEOUT_MS = 4_000L
private const val DEFAULT_MAX_REPEATS = 3
