package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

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
         * Returns null for any request that is not fast-path mode, and for any plan rejected by
         * the checks below.
         */
        fun from(
            @Suppress("UNUSED_PARAMETER") taskTitle: String,
            sourceText: String,
            activeSkillContext: String,
        ): LocalFastPathReplayPlan? =
            if (isFastPathModeRequest(sourceText)) {
                fromStructuredPlan(sourceText, activeSkillContext)
            } else {
                null
            }

        private fun fromStructuredPlan(sourceText: String, activeSkillContext: String): LocalFastPathReplayPlan? {
            // Blocks come from both the request and the skill context; blocks that fail to parse
            // as JSON are skipped, not fatal.
            val jsonObjects = localFastPathJsonBlocks("$sourceText\n$activeSkillContext")
                .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            val plan = selectFastPathJson(
                jsonObjects = jsonObjects,
                selectedFastPathId = selectedFastPathId(sourceText),
                sourceText = sourceText,
            ) ?: return null
            // Both key spellings are accepted; any other schema version rejects the whole plan.
            if (plan.optString("schemaVersion", plan.optString("schema_version")) != "dalravex.local_fast_path.v1") return null
            val requirements = plan.replayParameterRequirements()
            val roles = plan.replayParameterRoles()
            val anchors = plan.optJSONObject("anchors") ?: JSONObject()
            val steps = plan.optJSONArray("steps") ?: JSONArray()
            if (steps.hasUnverifiedCoordinateOnlyTapAnchor(anchors)) return null
            val parameters = fastPathParameters(
                sourceText = sourceText,
                parameterNames = requirements.keys + steps.replayWriteParameterNames(),
                parameterRoles = roles,
            )
            // Key order: targetPackage, target_package, then package; a blank or ignored package
            // falls back to inference from the text.
            val rawTargetPackage = plan.optString("targetPackage").ifBlank {
                plan.optString("target_package").ifBlank { plan.optString("package") }
            }.takeUnless { it.isIgnoredReplayPackage() }
                ?: inferReplayTargetPackage("$sourceText\n$activeSkillContext")
            val normalizedSteps = normalizeStructuredReplaySteps(
                steps = steps,
                anchors = anchors,
                targetPackage = rawTargetPackage,
            ).dropRedundantInputFocusBeforeTypeParameter(anchors)
            if (!normalizedSteps.hasNavigationBeforeFirstTypeParameter(anchors)) return null
            val requiredWriteParameters = requiredReplayWriteParameters(parameters)
            if (!normalizedSteps.hasCompleteReplayInputContract(parameters, requiredWriteParameters, requirements)) return null
            val requiresUserInputWrite = requiredWriteParameters.isNotEmpty()

            // Step numbers are 1-based; steps that yield no action are dropped before dedupe and
            // coalescing.
            val replayActions = normalizedSteps.jsonObjects().mapIndexedNotNull { index, step ->
                step.toStructuredReplayAction(index + 1, anchors, parameters, requiredWriteParameters)
            }.dedupeReplayActions().coalesceOptionalTapAlternatives()
            // Re-checked on the final actions, since coalescing can change which taps remain.
            if (replayActions.any { it.isCoordinateOnlyTapAction() }) return null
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
