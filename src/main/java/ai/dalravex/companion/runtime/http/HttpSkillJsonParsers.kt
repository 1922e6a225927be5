/*
 * Maps JSON payloads into the runtime's skill models: route suggestions, skill lists, full skill
 * details, preview plans and run records. Each public entry point hands nested objects and arrays
 * to private builders of the same shape. A null array becomes an empty list and array elements
 * that are not objects are skipped. Many fields are looked up under a camelCase key and then a
 * snake_case or synonym key, and the first one found wins. When both are missing, the field gets a
 * constant or a default built from the element's position. The functions keep no state; the only
 * outside input is the clock read for a default run id.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.SkillAppModel
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillExecutionRoute
import ai.dalravex.companion.runtime.SkillFastPath
import ai.dalravex.companion.runtime.SkillHistoryItem
import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillKnowledgeSection
import ai.dalravex.companion.runtime.SkillOverview
import ai.dalravex.companion.runtime.SkillPreviewPlan
import ai.dalravex.companion.runtime.SkillPreviewStep
import ai.dalravex.companion.runtime.SkillRecommendedAction
import ai.dalravex.companion.runtime.SkillRouteAutoRun
import ai.dalravex.companion.runtime.SkillRouteResult
import ai.dalravex.companion.runtime.SkillRouteSuggestion
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.toDetail

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a route result from a routing response. "ok" wins when present; otherwise "success" is
 * read, and then false. A missing "suggestions" array produces an empty suggestion list rather
 * than a failure.
 */
fun JSONObject.toSkillRouteResult(): SkillRouteResult {
    return SkillRouteResult(
        ok = optBoolean("ok", optBoolean("success", false)),
        query = optionalText("query") ?: optionalText("text") ?: "",
        tokenCost = optionalText("tokenCost") ?: optionalText("token_cost") ?: "",
        suggestions = optJSONArray("suggestions").toSkillRouteSuggestions(),
    )
}

private fun JSONArray?.toSkillRouteSuggestions(): List<SkillRouteSuggestion> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Non-object entries are skipped, but the loop index still advances. So for [obj, 5,
            // obj] the fallback ids are skill_0 and skill_2, and defaults stay tied to the array
            // position.
            val suggestion = optJSONObject(index) ?: continue
            // The nested summary gets the same "skill_$index" default id as the suggestion itself.
            // The recommended route defaults to id "recommended_route", while secondary routes
            // default to route_0, route_1 and so on. autoRun is never null, because toRouteAutoRun
            // accepts a missing object.
            add(
                SkillRouteSuggestion(
                    skillId = suggestion.optionalText("skillId") ?: suggestion.optionalText("skill_id") ?: suggestion.optionalText("id") ?: "skill_$index",
                    name = suggestion.optionalText("name") ?: "Skill suggestion",
                    description = suggestion.optionalText("description") ?: "",
                    score = suggestion.optionalInt("score") ?: 0,
                    confidence = suggestion.optionalText("confidence").toRouteConfidence(),
                    reasons = suggestion.optJSONArray("reasons").toStringList(),
                    recommendedRoute = suggestion.optJSONObject("recommendedRoute")?.toSkillExecutionRoute("recommended_route"),
                    secondaryRoutes = (
                        suggestion.optJSONArray("secondaryRoutes")
                            ?: suggestion.optJSONArray("secondary_routes")
                        ).toSkillExecutionRoutes(),
                    missingInputs = (
                        suggestion.optJSONArray("missingInputs")
                            ?: suggestion.optJSONArray("missing_inputs")
                        ).toStringList(),
                    autoRun = suggestion.optJSONObject("autoRun").toRouteAutoRun(),
                    summary = suggestion.optJSONObject("summary")?.toSkillSummary("skill_$index"),
                ),
            )
        }
    }
}

/**
 * A missing autoRun object gives the SkillRouteAutoRun() defaults. A present but sparse one gets
 * mode "none", allowed false and an empty reason, and fastPathId stays null when neither key is
 * set.
 */
private fun JSONObject?.toRouteAutoRun(): SkillRouteAutoRun {
    if (this == null) return SkillRouteAutoRun()
    return SkillRouteAutoRun(
        mode = optionalText("mode") ?: "none",
        allowed = optBoolean("allowed", false),
        reason = optionalText("reason") ?: "",
        fastPathId = optionalText("fastPathId") ?: optionalText("fast_path_id"),
    )
}

fun JSONArray?.toSkillSummaries(): List<SkillSummary> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // The default id uses the element's raw array index, so a skipped non-object entry
            // leaves a gap in the generated ids.
            optJSONObject(index)?.toSkillSummary("skill_$index")?.let(::add)
        }
    }
}

/**
 * The name falls back to "title" and then to the default id, so an entry holding nothing at
 * position 3 gets id and name "skill_3". primaryUse reuses the raw "description" text when
 * present, but with no description it becomes "Workspace skill.", not the "No description yet."
 * placeholder. Counts default to 0, and lastRunAt is read only from the camelCase key.
 */
private fun JSONObject.toSkillSummary(defaultId: String): SkillSummary {
    return SkillSummary(
        id = optionalText("id") ?: defaultId,
        name = optionalText("name") ?: optionalText("title") ?: defaultId,
        description = optionalText("description") ?: optionalText("summary") ?: "No description yet.",
        status = optionalText("status").toSkillStatus(),
        risk = optionalText("risk").toSkillRisk(),
        source = optionalText("source").toSkillSource(),
        scope = optionalText("scope").toSkillScope(),
        tags = optJSONArray("tags").toStringList(),
        primaryUse = optionalText("primaryUse") ?: optionalText("primary_use") ?: optionalText("description") ?: "Workspace skill.",
        appPackage = optionalText("appPackage") ?: optionalText("app_package"),
        appPackages = (optJSONArray("appPackages") ?: optJSONArray("app_packages")).toStringList(),
        routeCount = optionalInt("routeCount") ?: optionalInt("route_count") ?: 0,
        fastPathCount = optionalInt("fastPathCount") ?: optionalInt("fast_path_count") ?: 0,
        knowledgeCount = optionalInt("knowledgeCount") ?: optionalInt("knowledge_count") ?: 0,
        lastRunAt = optionalLong("lastRunAt"),
        successCount = optionalInt("successCount") ?: 0,
        failureCount = optionalInt("failureCount") ?: 0,
        requiresConfirmation = optBoolean("requiresConfirmation", false),
    )
}

fun JSONObject.toSkillDetail(defaultId: String): SkillDetail {
    // The summary is parsed first because its id, primaryUse and requiresConfirmation feed the
    // defaults below: the recent runs' skill id, the overview's primaryUse and the confirmation
    // policy text.
    val summary = toSkillSummary(defaultId)
    // The detail is built in two stages. toDetail receives the inputs, outputs, policy and runs,
    // and copy then sets the remaining fields from the same JSON. An explicit confirmationPolicy
    // wins; otherwise requiresConfirmation true picks the "Ask before…" text and false picks
    // "Preview recommended.".
    return summary.toDetail(
        inputs = optJSONArray("inputs").toSkillInputSpecs(),
        outputs = optJSONArray("outputs").toStringList(),
        capabilities = optJSONArray("capabilities").toStringList(),
        confirmationPolicy = optionalText("confirmationPolicy")
            ?: if (summary.requiresConfirmation) "Ask before external side effects." else "Preview recommended.",
        privacyUsage = optJSONArray("privacyUsage").toStringList(),
        recentRuns = optJSONArray("recentRuns").toSkillRunSummaries(summary.id),
    ).copy(
        version = optionalText("version") ?: "draft",
        overview = optJSONObject("overview").toSkillOverview(summary.primaryUse),
        appModel = optJSONObject("appModel")?.toSkillAppModel(),
        knowledge = optJSONArray("knowledge").toSkillKnowledgeSections(),
        knowledgeShortcuts = (optJSONArray("knowledgeShortcuts") ?: optJSONArray("knowledge_shortcuts")).toStringList(),
        executionRoutes = (optJSONArray("executionRoutes") ?: optJSONArray("execution_routes")).toSkillExecutionRoutes(),
        fastPaths = optJSONArray("fastPaths").toSkillFastPaths(),
        history = optJSONArray("history").toSkillHistoryItems(),
        createdAt = optionalLong("createdAt"),
        updatedAt = optionalLong("updatedAt"),
    )
}

/**
 * A missing "overview" object still produces an overview carrying the summary's primaryUse.
 * agentValue falls back to a fixed sentence, and the when-to-use lists are read only from
 * camelCase keys.
 */
private fun JSONObject?.toSkillOverview(defaultPrimaryUse: String): SkillOverview {
    if (this == null) return SkillOverview(primaryUse = defaultPrimaryUse)
    return SkillOverview(
        primaryUse = optionalText("primaryUse") ?: optionalText("primary_use") ?: defaultPrimaryUse,
        agentValue = optionalText("agentValue") ?: optionalText("agent_value") ?: "Provides compact workspace guidance for the agent.",
        whenToUse = optJSONArray("whenToUse").toStringList(),
        whenNotToUse = optJSONArray("whenNotToUse").toStringList(),
    )
}

private fun JSONObject.toSkillAppModel(): SkillAppModel {
    // "package" is checked before appPackage and app_package. An empty object yields null text
    // fields and empty lists. Callers only reach this when an appModel object is present and store
    // null otherwise.
    return SkillAppModel(
        appPackage = optionalText("package") ?: optionalText("appPackage") ?: optionalText("app_package"),
        activity = optionalText("activity"),
        domain = optionalText("domain"),
        intentName = optionalText("intentName") ?: optionalText("intent_name"),
        intentDescription = optionalText("intentDescription") ?: optionalText("intent_description"),
        entryStates = (optJSONArray("entryStates") ?: optJSONArray("entry_states")).toStringList(),
        reusableControls = (optJSONArray("reusableControls") ?: optJSONArray("reusable_controls")).toStringList(),
        verification = optJSONArray("verification").toStringList(),
        anchorRoles = (optJSONArray("anchorRoles") ?: optJSONArray("anchor_roles")).toStringList(),
    )
}

private fun JSONArray?.toSkillKnowledgeSections(): List<SkillKnowledgeSection> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val section = optJSONObject(index) ?: continue
            // Ids are zero-based and titles one-based, so index 0 becomes id "knowledge_0" with
            // title "Knowledge 1".
            add(
                SkillKnowledgeSection(
                    id = section.optionalText("id") ?: "knowledge_$index",
                    title = section.optionalText("title") ?: "Knowledge ${index + 1}",
                    summary = section.optionalText("summary") ?: "",
                    items = section.optJSONArray("items").toStringList(),
                ),
            )
        }
    }
}

private fun JSONArray?.toSkillExecutionRoutes(): List<SkillExecutionRoute> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Each route gets "route_$index" as its fallback id, built from its position in this
            // array.
            val route = optJSONObject(index) ?: continue
            add(route.toSkillExecutionRoute("route_$index"))
        }
    }
}

private fun JSONObject.toSkillExecutionRoute(defaultId: String): SkillExecutionRoute {
    // A route is non-primary and not runnable unless the payload says otherwise, since primary and
    // canRun default to false. The title falls back to "name" and then to the generic "Route".
    return SkillExecutionRoute(
        id = optionalText("id") ?: defaultId,
        title = optionalText("title") ?: optionalText("name") ?: "Route",
        description = optionalText("description") ?: optionalText("summary") ?: "",
        mode = optionalText("mode").toExecutionRouteMode(),
        source = optionalText("source").toFastPathSource(),
        status = optionalText("status").toSkillStatus(),
        risk = optionalText("risk").toSkillRisk(),
        primary = optBoolean("primary", false),
        canRun = optBoolean("canRun", false),
        inputSummary = (optJSONArray("inputSummary") ?: optJSONArray("input_summary")).toStringList(),
    )
}

/**
 * Parses fast paths for both the skill detail and a preview plan's eligible fast paths. The input
 * specs are read from "inputs" or, failing that, "parameters".
 */
private fun JSONArray?.toSkillFastPaths(): List<SkillFastPath> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val path = optJSONObject(index) ?: continue
            // Success and failure counts default to 0, and lastRunAt stays null when neither
            // spelling is present. Index 0 without a title becomes "Fast path 1" with id
            // "fast_path_0".
            add(
                SkillFastPath(
                    id = path.optionalText("id") ?: "fast_path_$index",
                    title = path.optionalText("title") ?: path.optionalText("name") ?: "Fast path ${index + 1}",
                    description = path.optionalText("description") ?: path.optionalText("summary") ?: "Reusable route.",
                    source = path.optionalText("source").toFastPathSource(),
                    status = path.optionalText("status").toSkillStatus(),
                    risk = path.optionalText("risk").toSkillRisk(),
                    inputSummary = (path.optJSONArray("inputSummary") ?: path.optJSONArray("input_summary")).toStringList(),
                    inputs = (path.optJSONArray("inputs") ?: path.optJSONArray("parameters")).toSkillInputSpecs(),
                    successCount = path.optionalInt("successCount") ?: path.optionalInt("success_count") ?: 0,
                    failureCount = path.optionalInt("failureCount") ?: path.optionalInt("failure_count") ?: 0,
                    lastRunAt = path.optionalLong("lastRunAt") ?: path.optionalLong("last_run_at"),
                    canRun = path.optBoolean("canRun", false),
                ),
            )
        }
    }
}

private fun JSONArray?.toSkillHistoryItems(): List<SkillHistoryItem> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // A history item with no fields still gets id "history_$index", a one-based title and
            // an empty summary. Its timestamp is null, and the kind and status come from null
            // text.
            add(
                SkillHistoryItem(
                    id = item.optionalText("id") ?: "history_$index",
                    title = item.optionalText("title") ?: "History ${index + 1}",
                    kind = item.optionalText("kind").toHistoryKind(),
                    status = item.optionalText("status").toHistoryStatus(),
                    timestamp = item.optionalLong("timestamp"),
                    summary = item.optionalText("summary") ?: "",
                ),
            )
        }
    }
}

private fun JSONArray?.toSkillInputSpecs(): List<SkillInputSpec> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val input = optJSONObject(index) ?: continue
            // The id, label and type draw on overlapping keys in different orders. For
            // {"role":"destination"}, the id and label are both "destination" and that same text
            // is what toSkillInputType receives. With no usable key, the id is "input_$index" and
            // the label is "Input".
            add(
                SkillInputSpec(
                    id = input.optionalText("id") ?: input.optionalText("name") ?: input.optionalText("parameter") ?: input.optionalText("role") ?: "input_$index",
                    label = input.optionalText("label") ?: input.optionalText("name") ?: input.optionalText("role") ?: "Input",
                    type = (input.optionalText("type") ?: input.optionalText("role") ?: input.optionalText("name")).toSkillInputType(),
                    required = input.optBoolean("required", false),
                    defaultValue = input.optionalText("defaultValue"),
                    options = input.optJSONArray("options").toStringList(),
                    placeholder = input.optionalText("placeholder"),
                    description = input.optionalText("description"),
                ),
            )
        }
    }
}

/**
 * Builds a preview plan for the skill whose id the caller supplies as a fallback. The summary text
 * comes from "summary", then "message", then "Preview is ready.", and confirmation is not required
 * unless the payload sets it.
 */
fun JSONObject.toSkillPreviewPlan(defaultSkillId: String): SkillPreviewPlan {
    return SkillPreviewPlan(
        skillId = optionalText("skillId") ?: defaultSkillId,
        summary = optionalText("summary") ?: optionalText("message") ?: "Preview is ready.",
        executionState = optionalText("executionState").toExecutionState(),
        recommendedAction = optJSONObject("recommendedAction")?.toRecommendedAction(),
        missingInputs = (optJSONArray("missingInputs") ?: optJSONArray("missing_inputs")).toStringList(),
        eligibleFastPaths = (optJSONArray("eligibleFastPaths") ?: optJSONArray("eligible_fast_paths")).toSkillFastPaths(),
        knowledgeShortcuts = (optJSONArray("knowledgeShortcuts") ?: optJSONArray("knowledge_shortcuts")).toStringList(),
        executionRoutes = (optJSONArray("executionRoutes") ?: optJSONArray("execution_routes")).toSkillExecutionRoutes(),
        appModel = optJSONObject("appModel")?.toSkillAppModel(),
        steps = optJSONArray("steps").toSkillPreviewSteps(),
        permissions = optJSONArray("permissions").toStringList(),
        capabilities = optJSONArray("capabilities").toStringList(),
        privacyUsage = optJSONArray("privacyUsage").toStringList(),
        requiresConfirmation = optBoolean("requiresConfirmation", false),
    )
}

/**
 * secondaryAction is parsed by calling this function again, so a chain of nested actions becomes a
 * linked chain of SkillRecommendedAction. The chain ends at the first object without a
 * secondaryAction object, and its depth follows the JSON nesting.
 */
private fun JSONObject.toRecommendedAction(): SkillRecommendedAction {
    return SkillRecommendedAction(
        mode = optionalText("mode").toRecommendedActionMode(),
        message = optionalText("message") ?: "",
        fastPathId = optionalText("fastPathId") ?: optionalText("fast_path_id"),
        missingInputsForDirectRoutes = (
            optJSONArray("missingInputsForDirectRoutes")
                ?: optJSONArray("missing_inputs_for_direct_routes")
            ).toStringList(),
        secondaryAction = optJSONObject("secondaryAction")?.toRecommendedAction(),
    )
}

private fun JSONArray?.toSkillPreviewSteps(): List<SkillPreviewStep> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val step = optJSONObject(index) ?: continue
            // A step without a backend gets a fixed default backend name. Its description falls
            // back to "message" and then to empty text.
            add(
                SkillPreviewStep(
                    id = step.optionalText("id") ?: "step_$index",
                    title = step.optionalText("title") ?: "Step ${index + 1}",
                    description = step.optionalText("description") ?: step.optionalText("message") ?: "",
                    backend = step.optionalText("backend") ?: "DalraVex",
                    risk = step.optionalText("risk").toSkillRisk(),
                    requiresConfirmation = step.optBoolean("requiresConfirmation", false),
                    expectedVerification = step.optionalText("expectedVerification"),
                ),
            )
        }
    }
}

/**
 * Default run ids here are position-based with underscores, like "skill_run_0", unlike the
 * time-based default of toSkillRunSummary. defaultSkillId is passed to every run that lacks its
 * own skillId.
 */
fun JSONArray?.toSkillRunSummaries(defaultSkillId: String): List<SkillRunSummary> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val run = optJSONObject(index)?.toSkillRunSummary("skill_run_$index", defaultSkillId)
            // run is null only when the element is not a JSON object, so those elements are
            // dropped.
            if (run != null) {
                add(run)
            }
        }
    }
}

/**
 * When the caller omits defaultRunId, the fallback id is built from the current time in
 * milliseconds at the moment of each call. It is used only if the payload has neither "runId" nor
 * "id".
 */
fun JSONObject.toSkillRunSummary(
    defaultRunId: String = "skill-run-${System.currentTimeMillis()}",
    defaultSkillId: String = "unknown",
): SkillRunSummary {
    // fallbackRequired is true when either spelling of the key holds true. userText, resultSummary
    // and errorSummary fall back to "prompt", "result" and "error", and stay null when both keys
    // are missing.
    return SkillRunSummary(
        runId = optionalText("runId") ?: optionalText("id") ?: defaultRunId,
        skillId = optionalText("skillId") ?: defaultSkillId,
        status = optionalText("status").toSkillRunStatus(),
        sessionId = optionalText("sessionId"),
        userText = optionalText("userText") ?: optionalText("prompt"),
        startedAt = optionalLong("startedAt"),
        finishedAt = optionalLong("finishedAt"),
        currentStep = optionalText("currentStep"),
        resultSummary = optionalText("resultSummary") ?: optionalText("result"),
        errorSummary = optionalText("errorSummary") ?: optionalText("error"),
        message = optionalText("message"),
        fallbackRequired = optBoolean("fallbackRequired", false) || optBoolean("fallback_required", false),
        contextFingerprint = optionalText("contextFingerprint") ?: optionalText("context_fingerprint"),
    )
}
