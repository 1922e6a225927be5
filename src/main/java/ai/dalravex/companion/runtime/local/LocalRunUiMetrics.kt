/*
 * Builds run progress events whose detail is a JSON string (schemaVersion 1) describing the
 * execution configuration, one tool call's UI telemetry, or an action-effect verification.
 * summarizeRunUiMetrics parses those strings back, silently skips any that fail to parse, and
 * counts or sums fields by key name. The key names and enum names written by the builders must
 * match the keys and string literals the summary reads. Goal review, recovery, fast-path and
 * fallback events are counted by type alone, so their detail is never parsed here.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunUiMetrics
import org.json.JSONObject

/**
 * The summary matches events against these strings by exact equality, so changing one breaks the
 * link between builder and summary.
 */
internal const val RUN_EXECUTION_CONFIG_EVENT_TYPE = "run.execution_config"
internal const val RUN_UI_TELEMETRY_EVENT_TYPE = "run.ui_telemetry"
internal const val RUN_UI_EFFECT_VERIFICATION_EVENT_TYPE = "run.ui_effect_verification"
internal const val RUN_UI_GOAL_REVIEW_EVENT_TYPE = "run.ui_goal_review"
internal const val RUN_UI_RECOVERY_EVENT_TYPE = "run.ui_recovery"
internal const val SKILL_ROUTE_FALLBACK_EVENT_TYPE = "skill_route.fallback"

/**
 * summarizeRunUiMetrics reads only the last event of this type, so a later config event replaces
 * all earlier ones. The flags are stored as JSON booleans, which optionalBoolean reads back
 * unchanged.
 */
internal fun runExecutionConfigEvent(
    routeMode: String,
    planToolEnabled: Boolean,
    adbDirectToolsEnabled: Boolean,
    adbActionAccelerationEnabled: Boolean,
    androidIntentActionsEnabled: Boolean,
    at: Long,
): RunProgressEvent {
    return RunProgressEvent(
        type = RUN_EXECUTION_CONFIG_EVENT_TYPE,
        label = "Execution configuration",
        detail = JSONObject()
            .put("schemaVersion", 1)
            .put("routeMode", routeMode)
            .put("planToolEnabled", planToolEnabled)
            .put("adbDirectToolsEnabled", adbDirectToolsEnabled)
            .put("adbActionAccelerationEnabled", adbActionAccelerationEnabled)
            .put("androidIntentActionsEnabled", androidIntentActionsEnabled)
            .toString(),
        at = at,
    )
}

/**
 * The tool id in UI_DISPATCH_TOOL_IDS is enough to mark a tool as UI. For example,
 * "android_open_app" with no uiAction and no mobilePlanExecution gives isUiTool true and
 * legacyUiResult true, but it writes no dispatch fields, so it adds nothing to the dispatch
 * totals.
 */
internal fun LocalToolResult.toUiTelemetryEvent(
    toolId: String,
    sourceText: String,
    fastPathReplay: Boolean,
    at: Long,
): RunProgressEvent {
    val legacyUiResult = uiAction
    val mobilePlan = mobilePlanExecution
    val isObservation = toolId in UI_OBSERVATION_TOOL_IDS
    val isUiTool = isObservation || legacyUiResult != null || mobilePlan != null || toolId in UI_DISPATCH_TOOL_IDS
    val detail = JSONObject()
        .put("schemaVersion", 1)
        .put("toolId", toolId)
        .put("isUiTool", isUiTool)
        // A dispatch tool that reported neither a structured UI action nor a plan execution.
        .put("legacyUiResult", isUiTool && legacyUiResult == null && mobilePlan == null && toolId in UI_DISPATCH_TOOL_IDS)
        .put("isObservation", isObservation)
        .put("fastPathReplay", fastPathReplay)
        .put("requestedPlanSteps", sourceText.mobilePlanStepCount())

    // When a result has both a UI action and a plan execution, only the plan fields are written.
    // The summary takes single-action counts only from objects with dispatchSucceeded, so this
    // keeps the two sets disjoint and stops a dispatch from being counted twice.
    legacyUiResult?.takeIf { mobilePlan == null }?.let { action ->
        detail
            .put("dispatchSucceeded", action.dispatchSucceeded)
            .put("stateMayHaveChanged", action.stateMayHaveChanged)
            .put("transport", action.transport.name)
            .put("confidence", action.confidence.name)
            .put("dedicatedPostcondition", action.providesDedicatedPostcondition)
    }
    // planUiDispatches counts only successful dispatches, but the per-transport counts include
    // failed ones too. For example, one Adb success and one Adb failure give planUiDispatches 1,
    // planFailedUiDispatches 1 and planAdbDispatches 2.
    mobilePlan?.let { execution ->
        detail
            .put("planStatus", execution.status.name)
            .put("planStepsExecuted", execution.executedStepCount)
            .put("planTotalSteps", execution.totalStepCount)
            .put("planUiDispatches", execution.uiActions.count { it.dispatchSucceeded })
            .put("planFailedUiDispatches", execution.uiActions.count { !it.dispatchSucceeded })
            .put("planAdbDispatches", execution.uiActions.countTransport(LocalUiActionTransport.Adb))
            .put("planAccessibilityDispatches", execution.uiActions.countTransport(LocalUiActionTransport.Accessibility))
            .put("planAndroidApiDispatches", execution.uiActions.countTransport(LocalUiActionTransport.AndroidApi))
            .put("planOcrCoordinateDispatches", execution.uiActions.countTransport(LocalUiActionTransport.OcrCoordinate))
            .put("planUncertainDispatches", execution.uiActions.count { it.confidence == LocalUiActionConfidence.Uncertain })
            .put("planDedicatedPostconditions", execution.uiActions.count { it.providesDedicatedPostcondition })
        // The key is left out entirely when no step failed, rather than written as null.
        execution.failedStepIndex?.let { detail.put("failedStepIndex", it) }
    }

    return RunProgressEvent(
        type = RUN_UI_TELEMETRY_EVENT_TYPE,
        label = "UI telemetry",
        detail = detail.toString(),
        at = at,
    )
}

/**
 * The summary compares outcome.name against "Changed", "Unchanged" and "Unavailable". Evidence is
 * stored but never read back here.
 */
internal fun LocalUiActionVerification.toUiEffectVerificationEvent(at: Long): RunProgressEvent {
    return RunProgressEvent(
        type = RUN_UI_EFFECT_VERIFICATION_EVENT_TYPE,
        label = "Action effect verified",
        detail = JSONObject()
            .put("schemaVersion", 1)
            .put("outcome", outcome.name)
            .put("evidence", evidence)
            .toString(),
        at = at,
    )
}

/**
 * Telemetry or verification events whose detail is null or not valid JSON are dropped from every
 * count. For example, one action object with dispatchSucceeded true plus one plan object with
 * planUiDispatches 3 and planFailedUiDispatches 1 give uiDispatches 4 and failedUiDispatches 1.
 */
internal fun List<RunProgressEvent>.summarizeRunUiMetrics(): RunUiMetrics {
    val execution = lastJsonEvent(RUN_EXECUTION_CONFIG_EVENT_TYPE)
    val telemetry = filter { it.type == RUN_UI_TELEMETRY_EVENT_TYPE }.mapNotNull { it.detail.jsonObjectOrNull() }
    // Plan objects are identified by the presence of planStatus, and single actions by the
    // presence of dispatchSucceeded. The builder never writes both keys on one object.
    val mobilePlans = telemetry.filter { it.has("planStatus") }
    val uiActions = telemetry.filter { it.has("dispatchSucceeded") }
    val effects = filter { it.type == RUN_UI_EFFECT_VERIFICATION_EVENT_TYPE }
        .mapNotNull { it.detail.jsonObjectOrNull() }

    // Statuses, transports, confidences and outcomes are compared against enum names written with
    // .name, so renaming an enum constant silently zeroes its count. fastPathAttempted is a flag,
    // not a count. A blank routeMode becomes "plain_agent", and a missing config event falls back
    // to inference.
    return RunUiMetrics(
        routeMode = execution?.optString("routeMode")?.ifBlank { "plain_agent" } ?: inferredRouteMode(),
        planToolEnabled = execution.optionalBoolean("planToolEnabled"),
        adbDirectToolsEnabled = execution.optionalBoolean("adbDirectToolsEnabled"),
        adbActionAccelerationEnabled = execution.optionalBoolean("adbActionAccelerationEnabled"),
        androidIntentActionsEnabled = execution.optionalBoolean("androidIntentActionsEnabled"),
        uiToolCalls = telemetry.count { it.optBoolean("isUiTool") },
        uiDispatches = uiActions.count { it.optBoolean("dispatchSucceeded") } +
            mobilePlans.sumOf { it.optInt("planUiDispatches") },
        failedUiDispatches = uiActions.count { !it.optBoolean("dispatchSucceeded") } +
            mobilePlans.sumOf { it.optInt("planFailedUiDispatches") },
        planCalls = mobilePlans.size,
        planCompleted = mobilePlans.count { it.optString("planStatus") == "Completed" },
        planPaused = mobilePlans.count { it.optString("planStatus") == "Paused" },
        planBlocked = mobilePlans.count { it.optString("planStatus") == "Blocked" },
        planStepsExecuted = mobilePlans.sumOf { it.optInt("planStepsExecuted") },
        observationCalls = telemetry.count { it.optBoolean("isObservation") },
        ocrCalls = telemetry.count { it.optString("toolId") == "android_screen_ocr" },
        screenshotCalls = telemetry.count { it.optString("toolId") == "android_live_screenshot" },
        goalReviewCount = count { it.type == RUN_UI_GOAL_REVIEW_EVENT_TYPE },
        recoveryCount = count { it.type == RUN_UI_RECOVERY_EVENT_TYPE },
        fastPathAttempted = telemetry.any { it.optBoolean("fastPathReplay") } ||
            any { it.type == "skill_route.fast_path" },
        fastPathFallbackCount = count { it.type == SKILL_ROUTE_FALLBACK_EVENT_TYPE },
        adbDispatches = uiActions.count { it.optString("transport") == "Adb" } +
            mobilePlans.sumOf { it.optInt("planAdbDispatches") },
        accessibilityDispatches = uiActions.count { it.optString("transport") == "Accessibility" } +
            mobilePlans.sumOf { it.optInt("planAccessibilityDispatches") },
        androidApiDispatches = uiActions.count { it.optString("transport") == "AndroidApi" } +
            mobilePlans.sumOf { it.optInt("planAndroidApiDispatches") },
        ocrCoordinateDispatches = uiActions.count { it.optString("transport") == "OcrCoordinate" } +
            mobilePlans.sumOf { it.optInt("planOcrCoordinateDispatches") },
        uncertainDispatches = uiActions.count { it.optString("confidence") == "Uncertain" } +
            mobilePlans.sumOf { it.optInt("planUncertainDispatches") },
        dedicatedPostconditions = uiActions.count { it.optBoolean("dedicatedPostcondition") } +
            mobilePlans.sumOf { it.optInt("planDedicatedPostconditions") },
        legacyUiResultCount = telemetry.count { it.optBoolean("legacyUiResult") },
        effectVerificationCount = effects.size,
        effectVerificationChanged = effects.count { it.optString("outcome") == "Changed" },
        effectVerificationUnconfirmed = effects.count {
            // Unchanged and Unavailable both count as unverified. Other outcomes count only toward
            // the effectVerificationCount total.
            it.optString("outcome") in setOf("Unchanged", "Unavailable")
        },
    )
}

/**
 * Returns null when no event has this type, or when the last one's detail is null or unparseable.
 * In the summary, either case makes the route mode fall back to inference and leaves every config
 * flag null.
 */
private fun List<RunProgressEvent>.lastJsonEvent(type: String): JSONObject? {
    return lastOrNull { it.type == type }?.detail.jsonObjectOrNull()
}

/**
 * A fast_path event takes precedence over a plan event. For example, a run with both event types
 * is reported as "fast_path_first".
 */
private fun List<RunProgressEvent>.inferredRouteMode(): String {
    return when {
        any { it.type == "skill_route.fast_path" } -> "fast_path_first"
        any { it.type == "skill_route.plan" } -> "skill_plan"
        else -> "plain_agent"
    }
}

/**
 * runCatching turns any parse failure into null, so malformed details never throw out of the
 * summary.
 */
private fun String?.jsonObjectOrNull(): JSONObject? {
    val value = this ?: return null
    return runCatching { JSONObject(value) }.getOrNull()
}

/**
 * A missing object, a missing key and a JSON null all give null, which lets callers tell "not
 * recorded" apart from false. A present value that is neither a boolean nor a "true"/"false"
 * string reads as false through optBoolean.
 */
private fun JSONObject?.optionalBoolean(name: String): Boolean? {
    val objectRef = this ?: return null
    return if (!objectRef.has(name) || objectRef.isNull(name)) null else objectRef.optBoolean(name)
}

/**
 * Trims the text and parses it as a JSON object. For example, '{"steps":[{},{}]}' gives 2.
 * Non-JSON text, or a missing or non-array "steps", gives 0.
 */
private fun String.mobilePlanStepCount(): Int {
    return runCatching {
        JSONObject(trim()).optJSONArray("steps")?.length() ?: 0
    }.getOrDefault(0)
}

/**
 * Counts every action on the transport, whether or not its dispatch succeeded.
 */
private fun List<LocalUiActionResult>.countTransport(transport: LocalUiActionTransport): Int {
    return count { it.transport == transport }
}

/**
 * Membership sets isObservation and also makes the call a UI tool. The summary's ocrCalls and
 * screenshotCalls match two of these ids by exact string.
 */
private val UI_OBSERVATION_TOOL_IDS = setOf(
    "accessibility_snapshot",
    "android_live_screenshot",
    "android_screen_ocr",
    "android_visual_check",
    "android_current_app",
)

/**
 * These ids count as UI tools even when their result carries no structured UI action or plan
 * execution.
 */
private val UI_DISPATCH_TOOL_IDS = setOf(
    "android_run_mobile_plan",
    "android_open_app",
    "android_open_uri",
    "android_open_store",
    "android_open_settings",
    "android_open_maps",
    "android_open_media",
    "accessibility_click",
    "accessibility_tap",
    "accessibility_type_text",
    "accessibility_press",
    "accessibility_scroll",
    "accessibility_swipe",
    "android_visual_tap",
    "create_calendar_event",
    "create_contact",
    "run_app_intent",
)
