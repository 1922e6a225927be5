/*
 * Turns a request and the active skill's context into a replayable Local Fast Path plan, or gives
 * null when any check fails. JSON blocks from both texts are parsed and one plan is selected. Its
 * schema version, parameters, anchors and steps are then read, and parameter values are filled
 * from the request's "Inputs:" block. Steps are normalized, screened for unsafe taps and
 * incomplete input contracts, and converted into actions that each run as a one-step
 * android_run_mobile_plan attempt. The actions are then deduplicated, merged and serialized into
 * one combined plan. The checks run in a fixed order because later ones rely on the lowercase
 * action names and canonical anchor names that normalization writes.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

/**
 * Result of a successful build: the resolved parameter values, the per-step actions, and the whole
 * plan as one JSON string with stopOnFailure set. requiresUserInputWrite is true whenever any
 * parameter got a non-blank value.
 */
internal data class LocalFastPathReplayPlan(
    val summary: String,
    val actions: List<LocalFastPathReplayAction>,
    val parameters: Map<String, String>,
    val requiresUserInputWrite: Boolean,
    val requiredWriteParameters: Set<String>,
    val mobilePlanInput: String,
    val targetPackage: String?,
) {
    companion object {
        /**
         * Returns null unless sourceText.isFastPathModeRequest() holds; only then is a structured
         * plan attempted.
         */
        fun from(
            @Suppress("UNUSED_PARAMETER") taskTitle: String,
            sourceText: String,
            activeSkillContext: String,
        ): LocalFastPathReplayPlan? =
            if (sourceText.isFastPathModeRequest()) {
                fromStructuredPlan(sourceText, activeSkillContext)
            } else {
                null
            }

        private fun fromStructuredPlan(sourceText: String, activeSkillContext: String): LocalFastPathReplayPlan? {
            // Blocks from the request and the skill context are searched together; a block that
            // fails to parse as a JSONObject is skipped instead of failing the whole build.
            val jsonObjects = "$sourceText\n$activeSkillContext".localFastPathJsonBlocks()
                .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            // An explicit "Selected fast path id:" line overrides matching by name; with a
            // selected id and no matching plan, the build stops here.
            val plan = selectFastPathJson(
                jsonObjects = jsonObjects,
                selectedFastPathId = selectedFastPathId(sourceText),
                sourceText = sourceText,
            ) ?: return null
            // Only this exact schema string is accepted; the camelCase key is read first, and the
            // snake_case key only when the camelCase key is absent.
            if (plan.optString("schemaVersion", plan.optString("schema_version")) != "dalravex.local_fast_path.v1") return null
            val requirements = plan.replayParameterRequirements()
            val roles = plan.replayParameterRoles()
            val anchors = plan.optJSONObject("anchors") ?: JSONObject()
            val steps = plan.optJSONArray("steps") ?: JSONArray()
            // This runs on the raw steps, before normalization, so a coordinate-only tap anywhere
            // in the plan rejects it outright.
            if (steps.hasUnverifiedCoordinateOnlyTapAnchor(anchors)) return null
            // The names come from the declared parameters plus any name a type_parameter step
            // writes, so an undeclared typed parameter can still get a value from the request.
            val parameters = fastPathParameters(
                sourceText = sourceText,
                parameterNames = requirements.keys + steps.replayWriteParameterNames(),
                parameterRoles = roles,
            )
            // The package is looked up under targetPackage, then target_package, then package; an
            // ignored demo package is discarded and the frontmatter's appPackage is tried instead.
            val rawTargetPackage = plan.optString("targetPackage").ifBlank {
                plan.optString("target_package").ifBlank { plan.optString("package") }
            }.takeUnless { it.isIgnoredReplayPackage() }
                ?: inferReplayTargetPackage("$sourceText\n$activeSkillContext")
            // Normalization must come first: the focus-tap filter and every later check compare
            // against the lowercased "action" key and the declared anchor spelling that it writes.
            val normalizedSteps = normalizeStructuredReplaySteps(
                steps = steps,
                anchors = anchors,
                targetPackage = rawTargetPackage,
            ).dropRedundantInputFocusBeforeTypeParameter(anchors)
            // Plans that fail hasNavigationBeforeFirstTypeParameter are rejected rather than
            // replayed.
            if (!normalizedSteps.hasNavigationBeforeFirstTypeParameter(anchors)) return null
            // Every parameter with a supplied value counts as one the replay must write or use.
            val requiredWriteParameters = requiredReplayWriteParameters(parameters)
            if (!normalizedSteps.hasCompleteReplayInputContract(parameters, requiredWriteParameters, requirements)) return null
            val requiresUserInputWrite = requiredWriteParameters.isNotEmpty()

            // Step numbers are 1-based positions in the filtered steps. A step that yields null
            // still uses up its number, so after a skipped snapshot at index 1 the next action is
            // labelled "Step 3".
            val replayActions = normalizedSteps.jsonObjects().mapIndexedNotNull { index, step ->
                step.toStructuredReplayAction(index + 1, anchors, parameters, requiredWriteParameters)
            }.dedupeReplayActions().coalesceOptionalTapAlternatives()
            // This check runs after coalescing, so a tap with only x and y, whether it came from
            // the step or from the merge, rejects the whole plan.
            if (replayActions.any { it.isCoordinateOnlyTapAction() }) return null
            // A plan made only of open_app and wait_for steps changes nothing on screen, so it is
            // not replayed.
            if (replayActions.none { it.hasConcreteUiReplayAction() }) return null
            val mobilePlanInput = replayActions.toMobilePlanInput() ?: return null

            return LocalFastPathReplayPlan(
                summary = "Replaying ${replayActions.size} structured actions from Local Fast Path Plan.",
                actions = replayActions,
                parameters = parameters,
                requiresUserInputWrite = requiresUserInputWrite,
                requiredWriteParameters = requiredWriteParameters,
                mobilePlanInput = mobilePlanInput,
                targetPackage = rawTargetPackage,
            )
        }
    }
}

/**
 * Value of the request's "Selected fast path id:" line, or null when absent or blank.
 */
private fun selectedFastPathId(sourceText: String): String? =
    sourceText.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("Selected fast path id:", ignoreCase = true) }
        ?.substringAfter(':')
        ?.trim()
        ?.takeIf { it.isNotBlank() }

/**
 * With a selected id only the plan with that id (or title, then name) is used; ids are compared on
 * letters and digits, so a slugified title still matches. Without one, a plan whose id or title
 * the request names wins, else the first plan.
 */
private fun selectFastPathJson(
    jsonObjects: List<JSONObject>,
    selectedFastPathId: String?,
    sourceText: String,
): JSONObject? {
    // With a selected id there is no fallback to the first plan. For example, "Open Notes!" and an
    // id of "open_notes" both reduce to "opennotes" and match.
    if (!selectedFastPathId.isNullOrBlank()) {
        val wanted = selectedFastPathId.fastPathIdKey()
        return jsonObjects.firstOrNull { plan ->
            plan.optString("id").ifBlank { plan.optString("title").ifBlank { plan.optString("name") } }
                .fastPathIdKey() == wanted
        }
    }
    // This is a plain substring test on the lowercased request, so the first plan in block order
    // whose id or title occurs anywhere in it wins.
    val request = sourceText.lowercase()
    return jsonObjects.firstOrNull { plan ->
        listOf(plan.optString("id"), plan.optString("title"))
            .any { it.isNotBlank() && it.lowercase() in request }
    } ?: jsonObjects.firstOrNull()
}

/**
 * Keeps only lowercase letters and digits, so "Send-Email v2" becomes "sendemailv2".
 */
private fun String.fastPathIdKey(): String = lowercase().filter(Char::isLetterOrDigit)

/**
 * Declared parameter name to its "required" flag; a bare string entry is an optional parameter.
 */
private fun JSONObject.replayParameterRequirements(): Map<String, Boolean> {
    // If a name is listed twice, toMap keeps its later entry.
    val parameters = optJSONArray("parameters") ?: return emptyMap()
    return (0 until parameters.length()).mapNotNull { index ->
        val parameter = parameters.optJSONObject(index)
        if (parameter == null) {
            // Bare string entries are trimmed, and blank ones are skipped.
            parameters.optString(index).trim().takeIf { it.isNotBlank() }?.let { it to false }
        } else {
            // An object entry without a "required" flag is optional.
            parameter.optString("name").trim().takeIf { it.isNotBlank() }
                ?.let { it to parameter.optBoolean("required", false) }
        }
    }.toMap()
}

/**
 * Declared parameter name to its role, such as "title" or "body"; parameters without a role are
 * left out.
 */
private fun JSONObject.replayParameterRoles(): Map<String, String> {
    val parameters = optJSONArray("parameters") ?: return emptyMap()
    return (0 until parameters.length()).mapNotNull { index ->
        val parameter = parameters.optJSONObject(index) ?: return@mapNotNull null
        val name = parameter.optString("name").trim()
        val role = parameter.optString("role").trim()
        if (name.isBlank() || role.isBlank()) null else name to role
    }.toMap()
}

/**
 * A tap whose only selector is a coordinate not marked as a recorded point cannot be trusted: the
 * plan never showed that the point belongs to a demonstrated control.
 */
private fun JSONArray.hasUnverifiedCoordinateOnlyTapAnchor(anchors: JSONObject): Boolean =
    jsonObjects().any { step ->
        val action = generatedActionName(step)
        // Only tap_anchor and tap_text steps can fail this check.
        if (action != "tap_anchor" && action != "tap_text") return@any false
        // The anchor is looked up only for tap_anchor; a tap_text step is judged on its own
        // fields.
        val anchor = if (action == "tap_anchor") anchors.optJSONObject(step.anchorName()) else null
        // The point may come from the step or from its anchor.
        val hasPoint = generatedTapPointOrNull(step) != null || anchor?.let(::generatedTapPointOrNull) != null
        // Text hints, parameter-driven labels or a stable resource ID on either the step or the
        // anchor count as a real selector.
        val hasSelector = listOfNotNull(step, anchor).any { selector ->
            generatedTextHints(selector).isNotEmpty() ||
                generatedAnchorParameterNames(selector).isNotEmpty() ||
                stableAndroidResourceIdOrNull(generatedResourceId(selector)) != null
        }
        // A recordedPoint flag on either the step or the anchor exempts the tap from this check.
        hasPoint && !hasSelector && !step.isRecordedPoint(anchor)
    }

/**
 * Values from the request's "Inputs:" block for the given names. An input matches a parameter by
 * its name or, failing that, by the parameter's role. Blank and "(empty)" inputs are left out.
 */
private fun fastPathParameters(
    sourceText: String,
    parameterNames: Set<String>,
    parameterRoles: Map<String, String>,
): Map<String, String> {
    val inputs = sourceText.fastPathInputValues()
    val parameters = linkedMapOf<String, String>()
    parameterNames.forEach { name ->
        val role = parameterRoles[name].orEmpty()
        // The name is matched first and the role second, both ignoring case. For a parameter "msg"
        // with role "body", an input "- Body: hi" gives msg = "hi".
        val value = inputs.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
            ?: inputs.entries.firstOrNull { role.isNotBlank() && it.key.equals(role, ignoreCase = true) }?.value
        // Parameters without a value are left out of the map, so every key in the result has a
        // non-blank value.
        if (!value.isNullOrBlank()) parameters[name] = value
    }
    return parameters
}

private fun String.fastPathInputValues(): Map<String, String> {
    val lines = lines()
    // Only the first "Inputs:" line is used, and its case is ignored.
    val start = lines.indexOfFirst { it.trim().equals("Inputs:", ignoreCase = true) }
    if (start < 0) return emptyMap()
    // Reading stops at the first line that is not a "- " bullet, so any later bullets after a gap
    // are ignored.
    return lines.drop(start + 1)
        .takeWhile { it.trim().startsWith("- ") }
        .mapNotNull { line ->
            val entry = line.trim().removePrefix("- ")
            val key = entry.substringBefore(':', "").trim()
            val value = entry.substringAfter(':', "").trim()
            // With duplicate keys, toMap keeps the last value.
            if (key.isBlank() || value.isBlank() || value == "(empty)") null else key to value
        }
        .toMap()
}

/** Parameters that type_parameter steps write. */
private fun JSONArray.replayWriteParameterNames(): Set<String> =
    jsonObjects()
        .filter { generatedActionName(it) == "type_parameter" }
        .mapNotNull { it.typeParameterName().takeIf(String::isNotBlank) }
        .toSet()

private fun String.isIgnoredReplayPackage(): Boolean = isIgnoredDemoPackage(this)

/**
 * The skill frontmatter's appPackage (or app_package) when it names a replay target.
 */
private fun inferReplayTargetPackage(text: String): String? =
    Regex("""(?m)^\s*(?:appPackage|app_package)\s*:\s*["']?([A-Za-z][A-Za-z0-9_.]*)""")
        .find(text)
        ?.groupValues
        ?.getOrNull(1)
        ?.takeUnless { it.isIgnoredReplayPackage() }

/**
 * Copies each step object with its action name lowercased under "action" and its anchor name
 * matched to the declared anchor's spelling. open_app and assert_app_state steps without a package
 * get the target package.
 */
private fun normalizeStructuredReplaySteps(
    steps: JSONArray,
    anchors: JSONObject,
    targetPackage: String?,
): JSONArray {
    // The names are collected once so that each tap_anchor step can be matched to its declared
    // anchor ignoring case.
    val anchorNames = anchors.keys().asSequence().toList()
    val normalized = JSONArray()
    steps.jsonObjects().forEach { original ->
        val action = generatedActionName(original)
        // Steps with no recognizable action are dropped here and never reach conversion.
        if (action.isBlank()) return@forEach
        // The step is copied by serializing and reparsing it, so the plan's original steps array
        // is not changed.
        val step = JSONObject(original.toString()).put("action", action)
        if (action == "tap_anchor") {
            val name = original.anchorName()
            // When no declared anchor matches, the step keeps the anchor spelling it already had.
            anchorNames.firstOrNull { it.equals(name, ignoreCase = true) }?.let { step.put("anchor", it) }
        }
        // A step that already names an app under "app" keeps it; the target package only fills
        // steps that name neither a package nor an app.
        if ((action == "open_app" || action == "assert_app_state") &&
            generatedStepPackage(step).isBlank() &&
            step.optString("app").isBlank() &&
            targetPackage != null
        ) {
            step.put("package", targetPackage)
        }
        normalized.put(step)
    }
    return normalized
}

/**
 * A tap right before type_parameter that only focuses the field being typed into is dropped: the
 * type step targets that field itself, so the extra tap could only move focus elsewhere.
 */
private fun JSONArray.dropRedundantInputFocusBeforeTypeParameter(anchors: JSONObject): JSONArray {
    val steps = jsonObjects()
    val kept = JSONArray()
    steps.forEachIndexed { index, step ->
        val next = steps.getOrNull(index + 1)
        // Only the tap directly before a type_parameter step can be dropped; an earlier tap is
        // kept.
        if (next != null && generatedActionName(next) == "type_parameter" && step.isFocusTapFor(next, anchors)) {
            return@forEachIndexed
        }
        kept.put(step)
    }
    return kept
}

private fun JSONObject.isFocusTapFor(typeStep: JSONObject, anchors: JSONObject): Boolean {
    val action = generatedActionName(this)
    if (action != "tap_anchor" && action != "tap_text") return false
    val anchor = if (action == "tap_anchor") anchors.optJSONObject(anchorName()) else null
    // An anchor with role "focus" counts as a focus tap whatever its text.
    if (anchor?.optString("role").equals("focus", ignoreCase = true)) return true
    // The field being typed into comes from the type step's query, or from its target when the
    // query is blank.
    val field = normalizeWorkflowTarget(typeStep.optString("query").ifBlank { typeStep.optString("target") })
    if (field.isBlank()) return false
    // The tap's text hints, from both the step and its anchor, are compared with the field after
    // both pass through normalizeWorkflowTarget.
    return (generatedTextHints(this) + anchor?.let(::generatedTextHints).orEmpty())
        .any { normalizeWorkflowTarget(it) == field }
}

/** Parameters that the user supplied a value for must be written or used by the replay. */
private fun requiredReplayWriteParameters(parameters: Map<String, String>): Set<String> =
    parameters.filterValues { it.isNotBlank() }.keys

/**
 * Every required declared parameter has a value, every supplied value is typed or used as a
 * selector or checkpoint, and every non-optional type_parameter step has a value to write.
 */
private fun JSONArray.hasCompleteReplayInputContract(
    parameters: Map<String, String>,
    requiredWriteParameters: Set<String>,
    requirements: Map<String, Boolean>,
): Boolean {
    // A parameter declared as required but not supplied fails the contract before any step is
    // examined.
    if (requirements.any { (name, required) -> required && parameters[name].isNullOrBlank() }) return false
    val steps = jsonObjects()
    val typeSteps = steps.filter { generatedActionName(it) == "type_parameter" }
    // A type_parameter step without optional: true must have a value.
    if (typeSteps.any { !it.optBoolean("optional", false) && parameters[it.typeParameterName()].isNullOrBlank() }) {
        return false
    }
    // A parameter counts as used when it is typed, feeds an anchor label, or is named under any
    // checkpoint key on any step.
    val usedParameters = typeSteps.map { it.typeParameterName() }.toSet() +
        steps.flatMap { step ->
            generatedAnchorParameterNames(step) + generatedStringValues(step, *CHECKPOINT_PARAMETER_KEYS)
        }
    // Because the required set is every supplied parameter, a supplied value that no step consumes
    // fails the contract.
    return requiredWriteParameters.all { it in usedParameters }
}

/**
 * Entries that are not objects are skipped.
 */
private fun JSONArray.jsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * One executable replay action for a normalized step, run as a one-step mobile plan. Snapshot and
 * unknown steps, and optional steps whose parameter has no value, give null.
 */
private fun JSONObject.toStructuredReplayAction(
    stepNumber: Int,
    anchors: JSONObject,
    parameters: Map<String, String>,
    requiredWriteParameters: Set<String>,
): LocalFastPathReplayAction? {
    val optional = optBoolean("optional", false)
    // The camelCase key takes precedence over the snake_case one, and a negative delay becomes 0.
    val delayAfterMs = optLong("delayAfterMs", optLong("delay_after_ms", 0L)).coerceAtLeast(0L)
    return when (val action = generatedActionName(this)) {
        "open_app" -> {
            // The "app" key is the fallback when no package is found.
            val packageName = generatedStepPackage(this).ifBlank { optString("app").trim() }
            if (packageName.isBlank()) return null
            replayAction(
                mobileStep = JSONObject().put("action", "open_app").put("app", packageName),
                summary = "Step $stepNumber: open $packageName",
                optional = optional,
                delayAfterMs = delayAfterMs,
            )
        }
        "assert_app_state" -> {
            val packageName = generatedStepPackage(this)
            val visibleAny = generatedStringValues(this, "visibleText", "visibleAny", "visible_any")
            // Checkpoint parameter names are turned into their supplied values; names without a
            // value drop out, and texts that differ only in case are kept once.
            val visibleAll = (
                generatedStringValues(this, "visible_text", "visibleAll", "visible_all") +
                    generatedStringValues(this, *CHECKPOINT_PARAMETER_KEYS).mapNotNull { parameters[it] }
                ).distinctBy { it.lowercase() }
            val check = LocalFastPathStateCheck(
                packageName = packageName,
                visibleAny = visibleAny,
                visibleAll = visibleAll,
                allowPackageOnlyFallback = optBoolean(
                    "allowPackageOnlyFallback",
                    optBoolean("allow_package_only_fallback", false),
                ),
            )
            val waitStep = JSONObject().put("action", "wait_for")
            // The wait target is chosen in order: the first visibleAll text, then the first
            // visibleAny text with the rest as alternatives, then the package. With none of these
            // the step gives no action.
            when {
                visibleAll.isNotEmpty() -> waitStep.put("target", visibleAll.first())
                visibleAny.isNotEmpty() -> waitStep
                    .put("target", visibleAny.first())
                    .put("alternatives", JSONArray(visibleAny.drop(1)))
                packageName.isNotBlank() -> waitStep.put("app", packageName)
                else -> return null
            }
            // The wait step checks only one target; the attached stateCheck carries the full set
            // of texts and the package-only fallback flag.
            replayAction(
                mobileStep = waitStep,
                summary = "Step $stepNumber: check ${(visibleAll + visibleAny).ifEmpty { listOf(packageName) }.joinToString(", ")}",
                optional = optional,
                delayAfterMs = delayAfterMs,
            ).copy(stateCheck = check)
        }
        "tap_text", "tap_anchor" -> {
            val anchor = if (action == "tap_anchor") anchors.optJSONObject(anchorName()) else null
            // Selectors are read from the step and from its anchor, if any.
            val selectors = listOfNotNull(this, anchor)
            // Parameter-driven labels come first: the recorded text is only this demo's value.
            val labels = (
                selectors.flatMap(::generatedAnchorParameterNames).mapNotNull { parameters[it] } +
                    selectors.flatMap(::generatedTextHints)
                ).filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
            // The first stable resource ID found on the step or its anchor is used.
            val resourceId = selectors.firstNotNullOfOrNull { stableAndroidResourceIdOrNull(generatedResourceId(it)) }
            // A point on the anchor takes precedence over one on the step.
            val point = anchor?.let(::generatedTapPointOrNull) ?: generatedTapPointOrNull(this)
            // A point is used only when the step or the anchor marks it as recorded.
            val recordedPoint = point?.takeIf { isRecordedPoint(anchor) }
            // A tap with no label, no resource ID and no recorded point cannot be replayed.
            if (labels.isEmpty() && resourceId == null && recordedPoint == null) return null
            val tapStep = JSONObject().put("action", "tap")
            labels.firstOrNull()?.let { tapStep.put("target", it) }
            if (labels.size > 1) tapStep.put("alternatives", JSONArray(labels.drop(1)))
            resourceId?.let { tapStep.put("resourceId", it) }
            anchor?.optString("role")?.takeIf { it.isNotBlank() }?.let { tapStep.put("role", it) }
            anchor?.optString("positionHint")?.takeIf { it.isNotBlank() }?.let { tapStep.put("positionHint", it) }
            // This copy is taken before x and y are added, so the semantic attempt taps by label
            // or resource ID only, while mobilePlanStep also keeps the point with
            // allowPointFallback.
            val semanticStep = JSONObject(tapStep.toString())
            recordedPoint?.let { (x, y) -> tapStep.put("x", x).put("y", y) }
            tapStep.put("allowPointFallback", recordedPoint != null)
            // The coordinate tap becomes a separate recovery attempt only when a semantic selector
            // exists; otherwise the main tap already is the point tap.
            val pointTap = recordedPoint
                ?.takeIf { labels.isNotEmpty() || resourceId != null }
                ?.let { (x, y) -> JSONObject().put("action", "tap").put("x", x).put("y", y) }
            replayAction(
                mobileStep = tapStep,
                summary = "Step $stepNumber: tap ${labels.firstOrNull()?.let { "\"$it\"" } ?: resourceId ?: "recorded point"}",
                optional = optional,
                delayAfterMs = delayAfterMs,
                attemptStep = if (labels.isEmpty() && resourceId == null) tapStep else semanticStep,
            ).copy(recoveryAttempts = listOfNotNull(pointTap?.let(::mobilePlanAttempt)))
        }
        "type_parameter" -> {
            val name = typeParameterName()
            val value = parameters[name]
            // An unsupplied parameter yields no action, which skips the optional type steps that
            // hasCompleteReplayInputContract let through.
            if (value.isNullOrBlank()) return null
            val typeStep = JSONObject().put("action", "type").put("text", value)
            optString("query").ifBlank { optString("target") }.trim().takeIf { it.isNotBlank() }
                ?.let { typeStep.put("target", it) }
            // The replace flag is copied only when it is true.
            if (optBoolean("replace", false)) typeStep.put("replace", true)
            // Every non-blank parameter is in requiredWriteParameters, so when called from
            // fromStructuredPlan a type step that reaches here is always required.
            replayAction(
                mobileStep = typeStep,
                summary = "Step $stepNumber: type parameter `$name`",
                optional = optional && name !in requiredWriteParameters,
                delayAfterMs = delayAfterMs,
            ).copy(writesUserInput = true, writtenParameter = name)
        }
        "press" -> {
            // The key is lowercased, and a blank key gives no action.
            val key = generatedPressKey(this).lowercase()
            if (key.isBlank()) return null
            replayAction(
                mobileStep = JSONObject().put("action", "press").put("key", key),
                summary = "Step $stepNumber: press $key",
                optional = optional,
                delayAfterMs = delayAfterMs,
            )
        }
        "press_until" -> {
            // The "button" key is the fallback for "key".
            val key = optString("key").ifBlank { optString("button") }.trim().lowercase()
            // The first candidate becomes the target and the rest become alternatives.
            val targets = generatedStringValues(
                this,
                "target",
                "visibleText",
                "untilTarget",
                "until_target",
                "untilText",
                "until_text",
                "query",
                "text",
                "alternatives",
            )
            if (key.isBlank() || targets.isEmpty()) return null
            val pressStep = JSONObject()
                .put("action", "press_until")
                .put("key", key)
                .put("target", targets.first())
                .put("maxPresses", optInt("maxPresses", optInt("max_presses", DEFAULT_MAX_PRESSES)))
            if (targets.size > 1) pressStep.put("alternatives", JSONArray(targets.drop(1)))
            replayAction(
                mobileStep = pressStep,
                summary = "Step $stepNumber: press $key until \"${targets.first()}\"",
                optional = optional,
                delayAfterMs = delayAfterMs,
            )
        }
        "scroll" -> {
            // A blank or missing direction scrolls down.
            val direction = optString("direction").trim().lowercase().ifBlank { "down" }
            replayAction(
                mobileStep = JSONObject().put("action", "scroll").put("direction", direction),
                summary = "Step $stepNumber: scroll $direction",
                optional = optional,
                delayAfterMs = delayAfterMs,
            )
        }
        else -> null
    }
}

private fun replayAction(
    mobileStep: JSONObject,
    summary: String,
    optional: Boolean,
    delayAfterMs: Long,
    attemptStep: JSONObject = mobileStep,
): LocalFastPathReplayAction {
    // The flag is added before the attempt is built, so it also reaches an attemptStep that is the
    // same object; a separate copy such as the semantic tap does not get it.
    if (optional) mobileStep.put("optional", true)
    return LocalFastPathReplayAction(
        attempts = listOf(mobilePlanAttempt(attemptStep)),
        summary = summary,
        required = !optional,
        delayAfterMs = delayAfterMs,
        mobilePlanStep = mobileStep.toString(),
    )
}

/**
 * Each attempt is a complete plan with a single step, so it can be run on its own.
 */
private fun mobilePlanAttempt(step: JSONObject): LocalFastPathReplayAttempt =
    LocalFastPathReplayAttempt(
        toolId = "android_run_mobile_plan",
        input = JSONObject().put("steps", JSONArray().put(step)).toString(),
    )

/**
 * Open-app steps and checkpoints are idempotent, so one directly repeating the previous action is
 * dropped. Repeated taps, presses and scrolls are kept, as the demo may have needed each.
 */
private fun List<LocalFastPathReplayAction>.dedupeReplayActions(): List<LocalFastPathReplayAction> {
    val deduped = mutableListOf<LocalFastPathReplayAction>()
    forEach { action ->
        val previous = deduped.lastOrNull()
        // Only open_app and wait_for actions are candidates for dropping.
        val idempotent = action.mobileStepAction() in setOf("open_app", "wait_for")
        // An action is dropped only when it matches the immediately preceding kept action in both
        // its serialized step and its stateCheck.
        if (idempotent && previous != null && previous.mobilePlanStep == action.mobilePlanStep &&
            previous.stateCheck == action.stateCheck
        ) {
            return@forEach
        }
        deduped += action
    }
    return deduped
}

/**
 * Adjacent optional taps are alternatives for the same moment of the replay, such as two
 * spellings of a dismiss button, so they become one optional tap trying each label in turn.
 */
private fun List<LocalFastPathReplayAction>.coalesceOptionalTapAlternatives(): List<LocalFastPathReplayAction> {
    val coalesced = mutableListOf<LocalFastPathReplayAction>()
    forEach { action ->
        val previous = coalesced.lastOrNull()
        val previousStep = previous?.mobileStepJson()
        val step = action.mobileStepJson()
        // The actions are kept as they are unless both are optional taps that each have at least
        // one label.
        if (previous == null || previousStep == null || step == null ||
            previous.required || action.required ||
            previous.mobileStepAction() != "tap" || action.mobileStepAction() != "tap" ||
            previousStep.tapLabels().isEmpty() || step.tapLabels().isEmpty()
        ) {
            coalesced += action
            return@forEach
        }
        // The labels are concatenated and repeats are removed ignoring case. For an optional tap
        // "Close" followed by an optional tap "Dismiss", the target is "Close" and the
        // alternatives are ["Dismiss"].
        val labels = (previousStep.tapLabels() + step.tapLabels()).distinctBy { it.lowercase() }
        // All other fields, such as resourceId or x and y, come from the earlier tap only.
        val merged = JSONObject(previousStep.toString())
            .put("target", labels.first())
            .put("alternatives", JSONArray(labels.drop(1)))
        // The merged action replaces the last entry, so a third adjacent optional tap merges into
        // it as well. The attempts of both taps are kept and run in order.
        coalesced[coalesced.lastIndex] = previous.copy(
            attempts = previous.attempts + action.attempts,
            summary = "${previous.summary} / ${action.summary}",
            recoveryAttempts = previous.recoveryAttempts + action.recoveryAttempts,
            mobilePlanStep = merged.toString(),
        )
    }
    return coalesced
}

/** A tap that names no label or resource ID, only a screen point. */
private fun LocalFastPathReplayAction.isCoordinateOnlyTapAction(): Boolean {
    val step = mobileStepJson() ?: return false
    // A tap with x and y but no target, alternatives or resourceId counts as coordinate-only.
    return mobileStepAction() == "tap" && step.tapLabels().isEmpty() && step.optString("resourceId").isBlank()
}

/**
 * open_app and wait_for are excluded because they do not act on the UI.
 */
private fun LocalFastPathReplayAction.hasConcreteUiReplayAction(): Boolean =
    mobileStepAction() in setOf("tap", "type", "press", "press_until", "scroll")

/** The full plan for android_run_mobile_plan; it stops at the first failing required step. */
private fun List<LocalFastPathReplayAction>.toMobilePlanInput(): String? {
    // Each action's stored step string is parsed back; one that fails to parse is left out of the
    // combined plan.
    val steps = mapNotNull { it.mobileStepJson() }
    if (steps.isEmpty()) return null
    return JSONObject()
        .put("steps", JSONArray(steps))
        .put("stopOnFailure", true)
        .toString()
}

private fun LocalFastPathReplayAction.mobileStepJson(): JSONObject? =
    mobilePlanStep?.let { runCatching { JSONObject(it) }.getOrNull() }

private fun LocalFastPathReplayAction.mobileStepAction(): String =
    mobileStepJson()?.optString("action").orEmpty()

private fun JSONObject.tapLabels(): List<String> =
    generatedStringValues(this, "target", "alternatives")

private fun JSONObject.anchorName(): String =
    optString("anchor").ifBlank { optString("name") }.trim()

private fun JSONObject.typeParameterName(): String =
    optString("parameter").ifBlank { optString("name") }.trim()

private fun JSONObject.isRecordedPoint(anchor: JSONObject?): Boolean =
    listOfNotNull(this, anchor).any { it.optBoolean("recordedPoint", false) || it.optBoolean("recorded_point", false) }

/**
 * The keys under which a step names the parameters whose values must appear on screen, in both
 * camelCase and snake_case spellings.
 */
private val CHECKPOINT_PARAMETER_KEYS = arrayOf(
    "visibleTextFromParameter",
    "visible_text_from_parameter",
    "visibleTextFromParameters",
    "visible_text_from_parameters",
    "visibleAllFromParameters",
    "visible_all_from_parameters",
)

/**
 * Used when a press_until step sets no maxPresses.
 */
private const val DEFAULT_MAX_PRESSES = 3
