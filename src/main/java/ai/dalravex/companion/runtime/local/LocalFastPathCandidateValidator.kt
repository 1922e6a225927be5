/*
 * Checks model-generated fast-path replay plans, given as JSON, against the evidence recorded from
 * user demos, and collects every problem as a readable message. Route objects are pulled out of
 * the candidate text, and each route passes through a fixed series of checks: schema, supported
 * actions, step shape, parameter use, start package, package coverage, completion assertions,
 * interaction counts and ordered touch coverage. Taps, coordinates and ENTER presses must also be
 * grounded, either by recorded event lines or by an auditable visual transition followed at once
 * by an assert_app_state checkpoint. Evidence is read as text lines that start with event: and
 * carry type=, label=, resourceId=, pt= and offset= fields, and several demos are split apart by a
 * marker line.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns every problem across all routes, each prefixed with the route id, or with route_N
 * (1-based) when the id is blank; exact duplicate messages are dropped after prefixing.
 */
internal fun validateGeneratedLocalFastPath(
    candidateSection: String,
    evidence: DemoReplayEvidence,
    skillMarkdown: String = "",
): LocalFastPathValidation {
    val routes = generatedFastPathJsonObjects(candidateSection)
    // An empty or unparseable candidate becomes one problem instead of passing with no problems.
    if (routes.isEmpty()) {
        return LocalFastPathValidation(listOf("No valid fast-path JSON object was returned."))
    }
    val problems = routes.flatMapIndexed { index, route ->
        val routeName = route.optString("id").ifBlank { "route_${index + 1}" }
        // Recorded touch coverage and interaction counts are checked only when the candidate holds
        // exactly one route; with two or more routes, every route skips them.
        validateGeneratedFastPathRoute(route, evidence, enforceTouchCoverage = routes.size == 1).map { "$routeName: $it" }
    }.distinct()
    return LocalFastPathValidation(problems)
}

/**
 * Appends messages from each check in a fixed order. Only a missing or empty steps array stops
 * early, so one route can report many problems at once.
 */
private fun validateGeneratedFastPathRoute(
    route: JSONObject,
    evidence: DemoReplayEvidence,
    enforceTouchCoverage: Boolean,
): List<String> {
    val problems = mutableListOf<String>()
    // The camelCase key wins, and snake_case is only the default when schemaVersion is absent; the
    // result must equal the constant exactly.
    val schemaVersion = route.optString(
        "schemaVersion",
        route.optString("schema_version"),
    )
    if (schemaVersion != LOCAL_FAST_PATH_SCHEMA_VERSION) {
        problems += "schemaVersion must be $LOCAL_FAST_PATH_SCHEMA_VERSION."
    }
    // Without steps no later check has input, so at most the schema problem and the empty-steps
    // problem are returned.
    val steps = route.optJSONArray("steps") ?: JSONArray()
    if (steps.length() == 0) {
        problems += "The plan has no executable steps."
        return problems
    }
    // Entries that are not JSON objects are skipped, so the Step N numbers in later messages count
    // object entries only.
    val stepObjects = (0 until steps.length()).mapNotNull { steps.optJSONObject(it) }
    // A step with neither action nor type gets an empty name, which is not in the supported set
    // and so is listed as unsupported.
    val actionNames = stepObjects.map { generatedActionName(it) }
    val unsupportedActions = actionNames
        .filter { it !in SUPPORTED_GENERATED_FAST_PATH_ACTIONS }
        .distinct()
    if (unsupportedActions.isNotEmpty()) {
        problems += "Unsupported actions: ${unsupportedActions.joinToString()}."
    }

    val anchors = route.optJSONObject("anchors") ?: JSONObject()
    val groundedTransitionIds = stepObjects.mapNotNull { generatedTransitionEvidenceRef(it) }
    // Ids are compared ignoring case: steps citing T1 and t1 count as two uses of one transition
    // and are flagged under the lowercased id.
    groundedTransitionIds
        .groupingBy { it.lowercase() }
        .eachCount()
        .filterValues { it > 1 }
        .keys
        .takeIf { it.isNotEmpty() }
        ?.let {
            problems += "Visual transition evidence may ground only one action: ${it.joinToString { id -> "`$id`" }}."
        }
    // Neighbouring steps are passed along because an ENTER press needs a type_parameter step
    // before it, and a transition needs an assert_app_state step after it.
    stepObjects.forEachIndexed { index, step ->
        generatedStaticIssue(step, anchors)?.let { problems += "Step ${index + 1}: $it" }
        generatedGroundingIssues(
            step = step,
            anchors = anchors,
            evidence = evidence,
            previousStep = stepObjects.getOrNull(index - 1),
            nextStep = stepObjects.getOrNull(index + 1),
        ).forEach { problems += "Step ${index + 1}: $it" }
    }

    // Non-object entries are skipped, and a missing parameters array means nothing is declared.
    val parameterObjects = route.optJSONArray("parameters")?.let { parameters ->
        (0 until parameters.length()).mapNotNull { parameters.optJSONObject(it) }
    }.orEmpty()
    val declaredParameters = parameterObjects
        .map { it.optString("name").trim() }
        .filter { it.isNotBlank() }
        .toSet()
    val typedParameters = stepObjects
        .filter { generatedActionName(it) == "type_parameter" }
        .map { it.optString("parameter").trim() }
        .filter { it.isNotBlank() }
        .toSet()
    // Whether a name is required is read from its first declaration. Example: [{name: query,
    // required: true}] with no type_parameter step for query puts query here.
    val missingRequired = declaredParameters.filter { name ->
        parameterObjects.firstOrNull {
            it.optString("name").trim() == name
        }?.optBoolean("required", false) == true && name !in typedParameters
    }
    if (missingRequired.isNotEmpty()) {
        problems += "Required parameters have no type_parameter step: ${missingRequired.joinToString()}."
    }
    // Set difference: typed {query, city} minus declared {query} leaves city.
    val unknownTyped = typedParameters - declaredParameters
    if (unknownTyped.isNotEmpty()) {
        problems += "type_parameter steps reference undeclared parameters: ${unknownTyped.joinToString()}."
    }
    // Parameter references come from every anchor object and also from tap_anchor steps
    // themselves, because the textFromParameter-style keys are read on both.
    val anchorParameterRefs = mutableListOf<String>()
    anchors.keys().forEach { key ->
        anchors.optJSONObject(key)?.let { anchorParameterRefs += generatedAnchorParameterNames(it) }
    }
    stepObjects
        .filter { generatedActionName(it) == "tap_anchor" }
        .forEach { anchorParameterRefs += generatedAnchorParameterNames(it) }
    val unknownAnchorParameters = anchorParameterRefs.toSet() - declaredParameters
    if (unknownAnchorParameters.isNotEmpty()) {
        problems += "Anchors reference undeclared parameters: ${unknownAnchorParameters.joinToString()}."
    }

    // Anchors must not hard-code values that were typed during the recording.
    val recordedInputValues = recordedInputValues(evidence)
    anchors.keys().forEach { key ->
        val anchor = anchors.optJSONObject(key) ?: return@forEach
        // Only the first hint per anchor that equals a recorded typed value is named in the
        // message.
        val hardCodedInput = generatedTextHints(anchor).firstOrNull {
            it.lowercase() in recordedInputValues
        }
        if (hardCodedInput != null) {
            problems += "Anchor $key hard-codes recorded input `$hardCodedInput`; use textFromParameter and keep coordinates only as fallback."
        }
    }

    // Replay begins inside DalraVex, so the first non-snapshot step must open the first recorded package.
    val replayStartPackage = evidence.packageSequence.firstOrNull()
        ?: evidence.workflowPackages.firstOrNull()
        ?: evidence.primaryPackage.ifBlank { null }
    if (replayStartPackage != null) {
        // Leading snapshot steps are ignored. The next step must be open_app for exactly that
        // package, so an open_app that names only app does not satisfy it.
        val firstReplayAction = stepObjects.firstOrNull { generatedActionName(it) != "snapshot" }
        val firstIsStartOpen = firstReplayAction
            ?.let { generatedActionName(it) == "open_app" && generatedStepPackage(it) == replayStartPackage } == true
        if (!firstIsStartOpen) {
            problems += "Replay starts in DalraVex and must open $replayStartPackage before app-local steps."
        }
    }

    // Packages are collected from steps of any action, not only open_app, and each workflow
    // package must match one exactly.
    val stepPackages = stepObjects.mapNotNull { generatedStepPackage(it).ifBlank { null } }.toSet()
    val missingPackages = evidence.workflowPackages.filterNot { it in stepPackages }
    if (missingPackages.isNotEmpty()) {
        problems += "Workflow packages are not represented in the steps: ${missingPackages.joinToString()}."
    }

    // Example: steps [open_app, tap_text, assert_app_state] give index 1, so only index 2 is
    // searched. With no state-changing step the index is -1, both completion checks are skipped,
    // and the final check reports the plan instead.
    val finalStateChangingIndex = stepObjects.indexOfLast { it.isStateChangingFastPathAction() }
    val completionAssertions = stepObjects
        .drop(finalStateChangingIndex + 1)
        .filter { generatedActionName(it) == "assert_app_state" && hasGeneratedVisibleCondition(it) }
    // A visible-condition assertion must exist first; only when one does must at least one of
    // those assertions be user-visible.
    if (finalStateChangingIndex >= 0 && completionAssertions.isEmpty()) {
        problems += "A visible completion assertion is required after the final UI-changing step."
    } else if (finalStateChangingIndex >= 0 && completionAssertions.none { step ->
            hasGeneratedUserVisibleCondition(step)
        }) {
        problems += "The final assertion uses internal UI identifiers instead of user-visible completion evidence."
    }

    // When coverage is not enforced, these values are empty and zero, which switches off both the
    // count check and the ordered touch check below.
    val requiredTouchLabels = if (enforceTouchCoverage) recordedTouchLabelsForReplay(evidence) else emptyList()
    val recordedDemoInteractionCount = if (enforceTouchCoverage) {
        maxRecordedDemoInteractionCount(evidence)
    } else {
        0
    }
    // open_app, type_parameter, snapshot and assert_app_state are not counted. Example: 3 recorded
    // taps in the busiest demo against 2 tap steps plus 1 type_parameter gives 2 < 3, which is a
    // problem.
    val replayInteractionCount = stepObjects.count { it.isReplayInteractionFastPathAction() }
    if (recordedDemoInteractionCount > 0 && replayInteractionCount < recordedDemoInteractionCount) {
        problems += "The plan has $replayInteractionCount replay interactions for $recordedDemoInteractionCount recorded user interactions."
    }
    val missingRequiredTouches = missingRecordedTouchLabels(stepObjects, anchors, requiredLabels = requiredTouchLabels)
    if (missingRequiredTouches.isNotEmpty()) {
        problems += "The plan omits or reorders recorded touch actions: ${missingRequiredTouches.joinToString { "`$it`" }}."
    }
    // This also reports plans whose completion checks were skipped because no step changes state.
    if (stepObjects.none { it.isStateChangingFastPathAction() }) {
        problems += "The plan has no concrete UI-changing action."
    }
    return problems
}

/**
 * Counts the event: lines that contain an interaction type in each demo segment and returns the
 * largest count; a line matching several types counts once. Segments with 3 and 5 such lines give
 * 5, and empty evidence gives one segment counting 0.
 */
private fun maxRecordedDemoInteractionCount(evidence: DemoReplayEvidence): Int =
    validationActionEvidence(evidence)
        .split(ADDITIONAL_DEMO_EVIDENCE_MARKER)
        .maxOfOrNull { segment ->
            segment.lineSequence().count { line ->
                val trimmed = line.trimStart()
                val normalized = line.lowercase()
                trimmed.startsWith("event:") && RECORDED_INTERACTION_TYPES.any { it in normalized }
            }
        }
        ?: 0

// Validation reads the full action evidence without a length limit.
private fun validationActionEvidence(evidence: DemoReplayEvidence): String =
    evidence.actionEvidenceForPrompt(Int.MAX_VALUE)

/**
 * Every fenced block, tagged json or untagged, that parses as an object is returned in order, and
 * blocks that fail to parse are dropped. If none parse, the whole trimmed text is tried as one
 * object, but only when it starts with {.
 */
private fun generatedFastPathJsonObjects(candidate: String): List<JSONObject> {
    val fenced = Regex(
        "(?s)```\\s*(?:json)?\\s*\\n?(.*?)\\n?```",
    ).findAll(candidate).mapNotNull { runCatching { JSONObject(it.groupValues[1].trim()) }.getOrNull() }.toList()
    if (fenced.isNotEmpty()) return fenced
    val trimmed = candidate.trim()
    if (!trimmed.startsWith("{")) return emptyList()
    val single = runCatching { JSONObject(trimmed) }.getOrNull()
        ?: return emptyList()
    return listOf(single)
}

/**
 * action wins over type, and the result is trimmed and lowercased, so Tap_Text and tap_text
 * compare equal.
 */
internal fun generatedActionName(step: JSONObject): String =
    step.optString("action").ifBlank { step.optString("type") }.trim().lowercase()

/**
 * Takes the first non-blank of package, packageName and package_name, trimmed; if all are blank,
 * the result is empty.
 */
internal fun generatedStepPackage(step: JSONObject): String =
    step.optString("package").ifBlank { step.optString("packageName").ifBlank { step.optString("package_name") } }.trim()

/**
 * Returns one shape problem or null. Actions not listed here, such as assert_app_state, snapshot
 * and scroll, never produce one.
 */
private fun generatedStaticIssue(step: JSONObject, anchors: JSONObject): String? =
    when (generatedActionName(step)) {
        "tap_anchor" -> {
            val name = step.optString("anchor").ifBlank { step.optString("name") }.trim()
            when {
                // The name must be non-blank and either name a declared anchor or come with a
                // point on the step. A declared anchor must also offer text, a stable resource id,
                // a parameter or a point. An undeclared name with a step point passes, because the
                // let gives null, not false.
                name.isNotBlank() && (anchors.optJSONObject(name) != null || step.hasGeneratedPoint()) ->
                    if (anchors.optJSONObject(name)?.let { anchor ->
                            generatedTextHints(anchor).isNotEmpty() ||
                                stableAndroidResourceIdOrNull(generatedResourceId(anchor)) != null ||
                                generatedAnchorParameterNames(anchor).isNotEmpty() ||
                                generatedAnchorParameterNames(step).isNotEmpty() ||
                                anchor.hasGeneratedPoint() ||
                                step.hasGeneratedPoint()
                        } == false) {
                        "tap_anchor has neither text nor coordinates."
                    } else {
                        null
                    }
                else -> "tap_anchor does not resolve to a declared anchor or point."
            }
        }
        "tap_text" -> if (generatedTextHints(step).isNotEmpty()) {
            null
        } else {
            "tap_text has no visible text."
        }
        "open_app" -> if (generatedStepPackage(step).isNotBlank() || step.optString("app").isNotBlank()) {
            null
        } else {
            "open_app has no package or app."
        }
        "press" -> if (generatedPressKey(step).isNotBlank()) null else "press has no key."
        "press_until" -> if (step.optString("key").ifBlank { step.optString("button") }.isNotBlank() &&
            step.optString("target").ifBlank { step.optString("visibleText") }.isNotBlank()
        ) {
            null
        } else {
            "press_until requires a key and visible target."
        }
        "type_parameter" -> if (step.optString("parameter").ifBlank { step.optString("name") }.isNotBlank()) {
            null
        } else {
            "type_parameter has no parameter name."
        }
        else -> null
    }

// Checks that the labels, resource ID and coordinates of a tap step are backed by recorded actions
// or by an auditable visual transition; an ENTER press must be backed by a transition after typing.
private fun generatedGroundingIssues(
    step: JSONObject,
    anchors: JSONObject,
    evidence: DemoReplayEvidence,
    previousStep: JSONObject?,
    nextStep: JSONObject?,
): List<String> {
    val action = generatedActionName(step)
    // ENTER is matched ignoring case and is judged only by its neighbours and its transition; the
    // tap grounding below does not apply to it.
    if (action == "press" && generatedPressKey(step).equals("ENTER", ignoreCase = true)) {
        return validateInputSubmitTransitionGrounding(
            evidence = evidence,
            transitionEvidenceId = generatedTransitionEvidenceRef(step),
            previousStep = previousStep,
            nextStep = nextStep,
        )
    }
    // Other actions, including presses of keys other than ENTER, have no grounding rules.
    if (action !in setOf("tap_text", "tap_anchor")) return emptyList()
    // The anchor is looked up by anchor, else name. An undeclared name leaves it null, so only the
    // step's own fields count.
    val anchor = if (action == "tap_anchor") {
        val name = step.optString("anchor").ifBlank { step.optString("name") }.trim()
        anchors.optJSONObject(name)
    } else {
        null
    }
    val anchorParameters = anchor?.let(::generatedAnchorParameterNames).orEmpty()
    // The selector counts as parameter-driven if either the step or its anchor names a parameter.
    val parameterSelector = generatedAnchorParameterNames(step).isNotEmpty() || anchorParameters.isNotEmpty()
    // Step and anchor texts are merged, trimmed and deduplicated ignoring case, keeping the first
    // spelling.
    val texts = (generatedTextHints(step) + anchor.orEmptyTextHints())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
    val recordedTextEvidence = (generatedRecordedTextEvidence(step) + anchor?.let(::generatedRecordedTextEvidence).orEmpty())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
    val issues = mutableListOf<String>()
    val transitionEvidenceId = generatedTransitionEvidenceRef(step)
    if (recordedTextEvidence.isNotEmpty() && (!parameterSelector || transitionEvidenceId == null)) {
        issues += "recordedTextEvidence is validation-only metadata and requires both a parameter-driven selector and transitionEvidence."
    }
    // The step's id wins over the anchor's. Only a package-qualified id survives, so a bare name
    // such as save_button is neither grounding nor checked against evidence.
    val resourceId = generatedResourceId(step).ifBlank { anchor?.let(::generatedResourceId).orEmpty() }
    val groundedResourceId = stableAndroidResourceIdOrNull(resourceId)
    val hasGroundedVisualSelector = parameterSelector ||
        texts.isNotEmpty() || groundedResourceId != null
    // The resource id is used for focus matching only when the very next step types a parameter.
    val inputFocusResourceId = groundedResourceId.takeIf {
        nextStep != null && generatedActionName(nextStep) == "type_parameter"
    }
    if (!parameterSelector) {
        // A text is grounded by a recorded tap with the same normalized label or, for an input
        // tap, by a focus event naming both this resource id and the text.
        val ungroundedTexts = texts.filterNot { text ->
            hasRecordedTouchLabel(evidence, text) ||
                (inputFocusResourceId != null && hasRecordedInputFocus(evidence, inputFocusResourceId, text))
        }
        // Ungrounded texts need a transition, and when one is given only those texts must be
        // unique in its before frame.
        if (ungroundedTexts.isNotEmpty()) {
            if (transitionEvidenceId == null) {
                issues += "Tap labels are not associated with a recorded touch action or auditable visual transition: ${ungroundedTexts.joinToString { "`$it`" }}."
            } else {
                issues += validateVisualTransitionGrounding(evidence, transitionEvidenceId, ungroundedTexts, nextStep)
            }
        } else if (transitionEvidenceId != null) {
            issues += validateVisualTransitionGrounding(evidence, transitionEvidenceId, texts, nextStep)
        }
    } else if (transitionEvidenceId != null) {
        val labels = (texts + recordedTextEvidence).distinctBy { it.lowercase() }
        issues += validateVisualTransitionGrounding(evidence, transitionEvidenceId, labels, nextStep)
    }
    // A grounded resource id must also appear somewhere in the recorded evidence text.
    if (groundedResourceId != null && !hasRecordedResourceId(evidence, groundedResourceId)) {
        issues += "Resource ID `$groundedResourceId` is not associated with a recorded action."
    }

    // The anchor's point is preferred over the step's.
    val tapPoint = generatedTapPoint(step, anchor)
    if (tapPoint != null) {
        val (x, y) = tapPoint
        // Either spelling of the flag, on the step or on its anchor, marks the point as a recorded
        // fallback.
        val recordedCoordinateFallback =
            step.optBoolean("recordedPoint") || step.optBoolean("recorded_point") ||
                anchor?.optBoolean("recordedPoint") == true || anchor?.optBoolean("recorded_point") == true
        // Stops at the first failure, in this order: a semantic selector exists, the point is
        // flagged, it matches a recorded touch, and it falls inside a cited transition's window.
        when {
            !hasGroundedVisualSelector ->
                issues += "Coordinate [$x, $y] is a point-only action; recorded coordinates may only be fallbacks for a grounded semantic selector."
            !recordedCoordinateFallback ->
                issues += "Coordinate [$x, $y] is not marked as a recordedPoint."
            !matchesRecordedTouchPoint(evidence, x, y) ->
                issues += "Coordinate [$x, $y] does not match a recorded touch action."
            else -> {
                // An unknown transition id gives null, so this check is skipped; the tap grounding
                // above has already reported that id.
                val checkedTransition = transitionEvidenceId?.let { evidence.visualTransition(it) }
                if (checkedTransition != null &&
                    !matchesRecordedTouchPointWithinTransition(evidence, x, y, checkedTransition)
                ) {
                    issues += "Coordinate [$x, $y] comes from outside visual transition `${checkedTransition.id}` and cannot ground that action."
                }
            }
        }
    }
    return issues
}

/**
 * Takes the first non-blank of key, button and name, trimmed.
 */
internal fun generatedPressKey(step: JSONObject): String =
    step.optString("key").ifBlank { step.optString("button").ifBlank { step.optString("name") } }.trim()

/**
 * The previous-step problem is kept even when the transition checks return early. A cited
 * transition must exist and must be followed by a matching checkpoint.
 */
private fun validateInputSubmitTransitionGrounding(
    evidence: DemoReplayEvidence,
    transitionEvidenceId: String?,
    previousStep: JSONObject?,
    nextStep: JSONObject?,
): List<String> {
    val issues = mutableListOf<String>()
    if (previousStep?.let(::generatedActionName) != "type_parameter") {
        issues += "An inferred ENTER submission must immediately follow type_parameter."
    }
    if (transitionEvidenceId == null) {
        issues += "An inferred ENTER submission requires auditable transitionEvidence."
        return issues
    }
    val transition = evidence.visualTransition(transitionEvidenceId) ?: run {
        issues += "Visual transition `$transitionEvidenceId` is not listed in the auditable transition evidence."
        return issues
    }
    issues += validateVisualTransitionCheckpoint(transition, nextStep)
    return issues
}

/**
 * Each label must occur exactly once in the before frame, and zero or several occurrences give
 * distinct messages. Once the transition is found, the checkpoint is checked whatever the labels
 * give.
 */
private fun validateVisualTransitionGrounding(
    evidence: DemoReplayEvidence,
    transitionEvidenceId: String,
    labels: List<String>,
    nextStep: JSONObject?,
): List<String> {
    val transition = evidence.visualTransition(transitionEvidenceId) ?: return listOf(
        "Visual transition `$transitionEvidenceId` is not listed in the auditable transition evidence.",
    )
    val issues = mutableListOf<String>()
    if (labels.isEmpty()) {
        issues += "Visual transition `$transitionEvidenceId` has no visible tap label to bind to its before frame."
    } else {
        labels.forEach { label ->
            when (val occurrences = transition.before.visibleLabelOccurrenceCount(label)) {
                0 -> issues += "Tap label `$label` is absent from ${transition.beforeFrameId}."
                1 -> Unit
                else -> issues += "Tap label `$label` appears $occurrences times in ${transition.beforeFrameId}; it is not unique."
            }
        }
    }
    issues += validateVisualTransitionCheckpoint(transition, nextStep)
    return issues
}

/**
 * A missing next step fails in the same way as a step of another action. The package is compared
 * exactly with the after frame's package.
 */
private fun validateVisualTransitionCheckpoint(
    transition: DemoReplayVisualTransition,
    nextStep: JSONObject?,
): List<String> {
    val issues = mutableListOf<String>()
    if (nextStep == null || generatedActionName(nextStep) != "assert_app_state") {
        issues += "Visual transition `${transition.id}` must be followed immediately by assert_app_state."
        return issues
    }
    if (generatedStepPackage(nextStep) != transition.after.packageName) {
        issues += "The checkpoint after `${transition.id}` must assert package `${transition.after.packageName}`."
    }
    issues += generatedVisualCheckpointIssues(nextStep, transition)
    return issues
}

/**
 * visible_text, visibleAll and visible_all are all-of labels, and each must be in the after frame.
 * visibleText, visibleAny and visible_any are any-of labels, and at least one must be there.
 */
private fun generatedVisualCheckpointIssues(
    step: JSONObject,
    transition: DemoReplayVisualTransition,
): List<String> {
    val visibleAll = generatedStringValues(step, "visible_text", "visibleAll", "visible_all")
    val visibleAny = generatedStringValues(step, "visibleText", "visibleAny", "visible_any")
    if (visibleAll.isEmpty() && visibleAny.isEmpty()) {
        return listOf("The checkpoint after `${transition.id}` needs static visible text from ${transition.afterFrameId}.")
    }
    val issues = mutableListOf<String>()
    visibleAll.filterNot { transition.after.hasVisibleLabel(it) }.forEach {
        issues += "Checkpoint label `$it` is absent from ${transition.afterFrameId}."
    }
    if (visibleAny.isNotEmpty() && visibleAny.none { transition.after.hasVisibleLabel(it) }) {
        issues += "None of the alternate checkpoint labels appear in ${transition.afterFrameId}: ${visibleAny.joinToString { "`$it`" }}."
    }
    // Alternate labels distinguish the after frame only if none of them is already visible before.
    val distinguishesAfter = visibleAll.any { !transition.before.hasVisibleLabel(it) } ||
        (visibleAny.isNotEmpty() && visibleAny.none { transition.before.hasVisibleLabel(it) })
    // Example: before shows Cart and after shows Cart and Order placed. visibleAll [Cart] fails
    // here, while visibleAll [Cart, Order placed] passes because Order placed is new.
    if (!distinguishesAfter) {
        issues += "The checkpoint after `${transition.id}` does not distinguish ${transition.afterFrameId} from ${transition.beforeFrameId}."
    }
    return issues
}

/**
 * camelCase wins, and a blank or whitespace-only value gives null, so it counts as no transition.
 */
private fun generatedTransitionEvidenceRef(step: JSONObject): String? =
    step.optString("transitionEvidence")
        .ifBlank { step.optString("transition_evidence") }
        .trim()
        .takeIf(String::isNotBlank)

/**
 * True when both x and y keys exist, or when a fallback point array has two or more entries; the
 * values are not checked here.
 */
private fun JSONObject.hasGeneratedPoint(): Boolean =
    (has("x") && has("y")) ||
        listOf("fallbackPt", "fallback_pt", "").any { key ->
            (optJSONArray(key)?.length() ?: 0) >= 2
        }

/**
 * x and y win only if both are present and non-null. Otherwise the first fallback array with two
 * or more entries supplies its first two items, and optInt turns a non-numeric item into 0, so
 * ["a", 5] gives (0, 5).
 */
internal fun generatedTapPointOrNull(obj: JSONObject): Pair<Int, Int>? {
    val x = obj.optNullableGeneratedInt("x")
    val y = obj.optNullableGeneratedInt("y")
    if (x != null && y != null) {
        return x to y
    }
    listOf("fallbackPt", "fallback_pt", "").forEach { key ->
        val point = obj.optJSONArray(key)
        if (point != null && point.length() >= 2) {
            return point.optInt(0) to point.optInt(1)
        }
    }
    return null
}

private fun generatedTapPoint(step: JSONObject, anchor: JSONObject?): Pair<Int, Int>? =
    anchor?.let(::generatedTapPointOrNull)
        ?: generatedTapPointOrNull(step)

/**
 * A key holding JSON null gives null instead of the 0 that optInt would return.
 */
private fun JSONObject.optNullableGeneratedInt(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    return optInt(key)
}

private fun JSONObject?.orEmptyTextHints(): List<String> =
    this?.let(::generatedTextHints).orEmpty()

/**
 * Reads actionEvidence lines only, and a label that normalizes to blank never matches.
 */
private fun hasRecordedTouchLabel(evidence: DemoReplayEvidence, label: String): Boolean {
    val normalized = normalizeWorkflowTarget(label)
    if (normalized.isBlank()) return false
    return evidence.actionEvidence.lineSequence().any { recordedTouchLabel(it)?.let(::normalizeWorkflowTarget) == normalized }
}

// Picks the longest sequence of user-visible tap labels among the recorded demos; ties are broken
// by the joined label text.
private fun recordedTouchLabelsForReplay(evidence: DemoReplayEvidence): List<String> =
    validationActionEvidence(evidence)
        .split(ADDITIONAL_DEMO_EVIDENCE_MARKER)
        .map { segment ->
            segment.lineSequence()
                .mapNotNull(::recordedTouchLabel)
                .map(::normalizeWorkflowTarget)
                .filter { it.isNotBlank() && looksLikeUserVisibleFastPathLabel(it) }
                .toList()
        }
        .maxWithOrNull(compareBy<List<String>> { it.size }.thenBy { it.joinToString("|") })
        .orEmpty()

/**
 * A line must start with event: after leading spaces and contain a labeled tap type. The label
 * runs to the next semicolon or the end of the line, trimmed of spaces and double quotes: event:
 * type=tap; label="Save"; pt=[540, 1200] gives Save.
 */
internal fun recordedTouchLabel(line: String): String? {
    val normalized = line.lowercase()
    if (!line.trimStart().startsWith("event:")) return null
    if (RECORDED_LABELED_TAP_TYPES.none { it in normalized }) return null
    return RECORDED_LABEL_VALUE.find(line)?.groupValues?.getOrNull(1)?.trim()?.trim('"')
        ?.takeIf { it.isNotBlank() }
}

/**
 * A plain substring test across action evidence, captured events and compact transitions.
 */
private fun hasRecordedResourceId(evidence: DemoReplayEvidence, resourceId: String): Boolean =
    listOf(evidence.actionEvidence, evidence.capturedEvents, evidence.compactTransitions).any {
        resourceId in it
    }

// A label typed into a resource ID counts only if a recorded focus event names both that
// resource ID and the label.
private fun hasRecordedInputFocus(
    evidence: DemoReplayEvidence,
    resourceId: String,
    label: String,
): Boolean {
    val normalizedLabel = normalizeWorkflowTarget(label)
    if (normalizedLabel.isBlank()) return false
    return listOf(evidence.actionEvidence, evidence.capturedEvents)
        .asSequence()
        .flatMap { it.lineSequence() }
        .any { line ->
            val normalized = line.lowercase()
            // A focus event is either a list line starting with - focus: or an event: line with
            // type=focus.
            val isFocusEvent = line.trimStart().startsWith("- focus:", ignoreCase = true) ||
                (line.trimStart().startsWith("event:") && "type=focus" in normalized)
            if (!isFocusEvent) return@any false
            // The resource id must match exactly, while the label is compared after normalization.
            val recordedResourceId = RECORDED_RESOURCE_ID.find(line)?.groupValues?.getOrNull(1)?.trim()
            val recordedLabel = RECORDED_LABEL_VALUE.find(line)?.groupValues?.getOrNull(1)?.trim()?.trim('"')
            recordedResourceId == resourceId &&
                recordedLabel?.let(::normalizeWorkflowTarget) == normalizedLabel
        }
}

/**
 * Uses touches from every demo segment, with no time window.
 */
private fun matchesRecordedTouchPoint(evidence: DemoReplayEvidence, x: Int, y: Int): Boolean =
    recordedTouchPoints(evidence).any { recorded -> recorded.matches(x, y) }

// The recorded touch must fall between the before and after frames of the transition.
private fun matchesRecordedTouchPointWithinTransition(
    evidence: DemoReplayEvidence,
    x: Int,
    y: Int,
    transition: DemoReplayVisualTransition,
): Boolean {
    // A missing offset on either frame gives false. The window is inclusive: frames at 1200 ms and
    // 1800 ms accept touches at 1500 ms and at 1800 ms, and a touch with no offset never matches.
    val transitionWindow = (transition.before.offsetMs ?: return false)..(transition.after.offsetMs ?: return false)
    return recordedTouchPoints(evidence).any { recorded ->
        recorded.matches(x, y) && recorded.offsetMs?.let { it in transitionWindow } == true
    }
}

/**
 * Example: event: type=touch; pt=[540, -20]; offset=+1500ms gives (540, -20) at 1500 ms. Without
 * an offset field, offsetMs is null, and a line without pt= is skipped.
 */
private fun recordedTouchPoints(evidence: DemoReplayEvidence): List<RecordedTouchPoint> =
    validationActionEvidence(evidence).lineSequence().mapNotNull { line ->
        val normalized = line.lowercase()
        if (!line.trimStart().startsWith("event:")) return@mapNotNull null
        if (RECORDED_POINT_GROUNDING_TYPES.none { it in normalized }) return@mapNotNull null
        val match = RECORDED_POINT.find(line) ?: return@mapNotNull null
        val x = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
        val y = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
        val offsetMs = RECORDED_OFFSET.find(line)?.groupValues?.getOrNull(1)?.toLongOrNull()
        RecordedTouchPoint(x = x, y = y, offsetMs = offsetMs)
    }.toList()

/**
 * resourceId wins over resource_id, and the result is trimmed.
 */
internal fun generatedResourceId(step: JSONObject): String =
    step.optString("resourceId").ifBlank { step.optString("resource_id") }.trim()

/**
 * Each key may hold an array or a single string. Values are trimmed and blanks dropped, but
 * duplicates are kept.
 */
internal fun generatedTextHints(step: JSONObject): List<String> =
    listOf("text", "texts", "textOrDescriptionAny", "visibleAny", "contentDescription").flatMap { key ->
        val jsonArray = step.optJSONArray(key)
        if (jsonArray != null) (0 until jsonArray.length()).map { jsonArray.optString(it).trim() }
        else listOf(step.optString(key).trim())
    }.filter { it.isNotBlank() }

/**
 * Reads like the text hints but removes exact duplicates.
 */
internal fun generatedAnchorParameterNames(step: JSONObject): List<String> =
    listOf(
        "textFromParameter",
        "text_from_parameter",
        "textFromParameters",
        "text_from_parameters",
        "parameterText",
        "parameter_text",
    ).flatMap { key ->
        val jsonArray = step.optJSONArray(key)
        if (jsonArray != null) {
            (0 until jsonArray.length()).map { jsonArray.optString(it).trim() }
        } else {
            listOf(step.optString(key).trim())
        }
    }
        .filter { it.isNotBlank() }
        .distinct()

private fun generatedRecordedTextEvidence(step: JSONObject): List<String> =
    listOf("recordedTextEvidence", "recorded_text_evidence").flatMap { key ->
        val jsonArray = step.optJSONArray(key)
        if (jsonArray != null) {
            (0 until jsonArray.length()).map { jsonArray.optString(it).trim() }
        } else {
            listOf(step.optString(key).trim())
        }
    }.filter { it.isNotBlank() }.distinct()

// Values typed during the recording; a value that is a prefix of a longer typed value is dropped.
private fun recordedInputValues(evidence: DemoReplayEvidence): Set<String> {
    // Only lines containing type=type with a double-quoted label count. For typed values ca, cat
    // and Cats, only cats is kept, because the prefix test ignores case.
    val values = evidence.actionEvidence.lineSequence().mapNotNull { line ->
        val normalized = line.lowercase()
        if ("type=type" !in normalized) return@mapNotNull null
        Regex("label=\"([^\"]+)\"").find(line)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.length >= 2 }
    }.toList()
    return values
        .filterNot { value ->
            values.any { other -> other.length > value.length && other.startsWith(value, ignoreCase = true) }
        }
        .map { it.lowercase() }
        .toSet()
}

/**
 * Any key with a non-blank string or a non-empty array counts, parameter-driven keys included, so
 * the condition need not name literal text.
 */
private fun hasGeneratedVisibleCondition(step: JSONObject): Boolean =
    listOf(
        "visibleText",
        "visible_text",
        "visibleAny",
        "visible_any",
        "visibleAll",
        "visible_all",
        "visibleTextFromParameter",
        "visible_text_from_parameter",
        "visibleTextFromParameters",
        "visible_text_from_parameters",
        "visibleAllFromParameters",
        "visible_all_from_parameters",
    ).any { key ->
        step.optString(key).isNotBlank() || (step.optJSONArray(key)?.length() ?: 0) > 0
    }

// Parameter-driven conditions, or visible text that does not look like an internal UI identifier,
// count as user-visible completion evidence.
private fun hasGeneratedUserVisibleCondition(step: JSONObject): Boolean {
    if (
        listOf(
            "visibleTextFromParameter",
            "visible_text_from_parameter",
            "visibleTextFromParameters",
            "visible_text_from_parameters",
            "visibleAllFromParameters",
            "visible_all_from_parameters",
        ).any { key -> step.optString(key).isNotBlank() || (step.optJSONArray(key)?.length() ?: 0) > 0 }
    ) {
        return true
    }
    // Example: Order placed counts, while com.shop:id/title and FrameLayout do not.
    return generatedVisibleTextHints(step).any(::looksLikeUserVisibleFastPathLabel)
}

private fun generatedVisibleTextHints(step: JSONObject): List<String> =
    generatedStringValues(step, "visibleText", "visible_text", "visibleAny", "visible_any", "visibleAll", "visible_all")

/**
 * Keys are read in the order given. Values are trimmed, blanks dropped, and duplicates removed
 * ignoring case, keeping the first spelling.
 */
internal fun generatedStringValues(step: JSONObject, vararg keys: String): List<String> =
    keys.flatMap { key ->
        val jsonArray = step.optJSONArray(key)
        if (jsonArray != null) (0 until jsonArray.length()).map { jsonArray.optString(it).trim() }
        else listOf(step.optString(key).trim())
    }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }

/**
 * Greedy in-order match: each required label takes the first remaining tap step whose targets
 * contain it, and the search resumes after that step. Example: required [Cart, Checkout] against
 * taps [Checkout, Cart] matches Cart at index 1, then finds nothing later, so Checkout is
 * reported.
 */
private fun missingRecordedTouchLabels(
    steps: List<JSONObject>,
    anchors: JSONObject,
    requiredLabels: List<String>,
): List<String> {
    if (requiredLabels.isEmpty()) return emptyList()
    // Steps with no tap targets are dropped first, so these indexes count tap steps only.
    val generatedTouchLabels = steps.mapNotNull { step ->
        generatedTapTargets(step, anchors).takeIf(Set<String>::isNotEmpty)
    }
    var nextTouch = 0
    val missing = mutableListOf<String>()
    requiredLabels.forEach { label ->
        val target = normalizeWorkflowTarget(label)
        val matchingTouch = (nextTouch until generatedTouchLabels.size).firstOrNull { index ->
            target in generatedTouchLabels[index]
        }
        if (matchingTouch == null) missing += label else nextTouch = matchingTouch + 1
    }
    return missing
}

/**
 * tap_anchor merges the step's and the anchor's texts, and an undeclared anchor adds nothing.
 */
private fun generatedTapTargets(step: JSONObject, anchors: JSONObject): Set<String> =
    when (generatedActionName(step)) {
        "tap_text" -> generatedTextHints(step).map(::normalizeWorkflowTarget).toSet()
        "tap_anchor" -> {
            val name = step.optString("anchor").ifBlank { step.optString("name") }.trim()
            (generatedTextHints(step) + anchors.optJSONObject(name).orEmptyTextHints())
                .map(::normalizeWorkflowTarget)
                .filter { it.isNotBlank() }
                .toSet()
        }
        else -> emptySet()
    }

/**
 * Example: the input `  "Save   Draft" ` becomes save draft once outer quotes and backticks are
 * stripped and inner whitespace is collapsed.
 */
internal fun normalizeWorkflowTarget(value: String): String =
    value.trim().trim('"', '`').replace(Regex("\\s+"), " ").lowercase()

/**
 * A package-qualified id such as `com.example:id/save_button`; anything else, including bare
 * names, gives null.
 */
internal fun stableAndroidResourceIdOrNull(value: String): String? =
    value.trim().takeIf { STABLE_ANDROID_RESOURCE_ID.matches(it) }

/**
 * Rejects blank text, package-qualified ids and exact layout class names. Otherwise a label counts
 * if it has no underscore or contains none of the markers, so save_button passes while
 * main_fragment_container fails.
 */
private fun looksLikeUserVisibleFastPathLabel(label: String): Boolean {
    val trimmed = label.trim()
    if (trimmed.isBlank() || stableAndroidResourceIdOrNull(trimmed) != null) return false
    val normalized = trimmed.lowercase()
    if (normalized in GENERATED_INTERNAL_UI_CLASS_NAMES) return false
    return normalized.none { it == '_' } ||
        GENERATED_INTERNAL_UI_MARKERS.none { it in normalized }
}

/**
 * Any other action name is reported as unsupported.
 */
private val SUPPORTED_GENERATED_FAST_PATH_ACTIONS = setOf(
    "open_app",
    "assert_app_state",
    "snapshot",
    "tap_text",
    "tap_anchor",
    "type_parameter",
    "press",
    "press_until",
    "scroll",
)
/**
 * The supported actions minus snapshot and assert_app_state.
 */
private val STATE_CHANGING_ACTIONS = setOf(
    "open_app",
    "tap_text",
    "tap_anchor",
    "type_parameter",
    "press",
    "press_until",
    "scroll",
)
/**
 * Compared against recorded interactions; open_app and type_parameter are left out.
 */
private val REPLAY_INTERACTION_ACTIONS = setOf("tap_text", "tap_anchor", "press", "press_until", "scroll")
/**
 * Searched as substrings of a lowercased line; type=long tap does not contain type=tap, so it is
 * listed on its own.
 */
private val RECORDED_INTERACTION_TYPES = setOf(
    "type=tap",
    "type=long tap",
    "type=select",
    "type=scroll",
    "type=touch",
)

private fun JSONObject.isStateChangingFastPathAction(): Boolean = generatedActionName(this) in STATE_CHANGING_ACTIONS

private fun JSONObject.isReplayInteractionFastPathAction(): Boolean =
    generatedActionName(this) in REPLAY_INTERACTION_ACTIONS

/**
 * Only these types supply touch labels. type=touch is left out here but counts for coordinates
 * below.
 */
private val RECORDED_LABELED_TAP_TYPES = setOf("type=tap", "type=long tap", "type=select")
private val RECORDED_POINT_GROUNDING_TYPES = setOf("type=tap", "type=long tap", "type=select", "type=touch")
/**
 * Captures up to the next semicolon or the end of the line, quotes included, and callers trim
 * them.
 */
private val RECORDED_LABEL_VALUE = Regex("""\blabel=([^;\n]+)""")
/**
 * Captures up to a semicolon or whitespace.
 */
private val RECORDED_RESOURCE_ID = Regex("""\bresourceId=([^;\s\n]+)""")
private val RECORDED_QUOTED_VALUE = Regex("")
/**
 * Matches pt=[x, y], allowing minus signs and spaces after the comma.
 */
private val RECORDED_POINT = Regex("""\bpt=\[(-?\d+),\s*(-?\d+)]""")
/**
 * Used with matches, so the whole string must fit: the package starts with a letter, and the name
 * starts with a letter or underscore.
 */
private val STABLE_ANDROID_RESOURCE_ID = Regex("""[A-Za-z][A-Za-z0-9_.]*:id/[A-Za-z_][A-Za-z0-9_.]*""")
/**
 * Matches offset=+1500ms or offset=-20ms; the plus is optional.
 */
private val RECORDED_OFFSET = Regex("""\boffset=\+?(-?\d+)ms""")
/**
 * Case-insensitive whole word tap, click, choose or select.
 */
private val DEMO_TAP_VERB = Regex("""(?i)\b(?:tap|click|choose|select)\b""")
private val DEMO_QUOTED_LABEL = Regex("")
/**
 * Case-insensitive press, then optional the and android, capturing back, enter, home or recents.
 */
private val DEMO_PRESS_KEY = Regex("""(?i)\bpress\s+(?:the\s+)?(?:android\s+)?(back|enter|home|recents)\b""")
/**
 * Compared with the whole lowercased label, so only exact class names match.
 */
private val GENERATED_INTERNAL_UI_CLASS_NAMES = setOf(
    "view",
    "viewgroup",
    "framelayout",
    "linearlayout",
    "relativelayout",
    "scrollview",
    "composeview",
    "edittext",
)
private val GENERATED_INTERNAL_UI_MARKERS = setOf("fragment", "container", "layout", "compose", "coordinator")
private const val RECORDED_TOUCH_POINT_TOLERANCE_PX = 120L
/**
 * Computed in Long: 120 × 120 = 14400.
 */
private const val RECORDED_TOUCH_POINT_TOLERANCE_SQUARED =
    RECORDED_TOUCH_POINT_TOLERANCE_PX * RECORDED_TOUCH_POINT_TOLERANCE_PX

/**
 * schemaVersion must equal this exactly, including case.
 */
private const val LOCAL_FAST_PATH_SCHEMA_VERSION = "dalravex.local_fast_path.v1"
/**
 * Splits the action evidence into per-demo segments, and each segment is counted as one demo.
 */
private const val ADDITIONAL_DEMO_EVIDENCE_MARKER = "--- additional demo ---"
