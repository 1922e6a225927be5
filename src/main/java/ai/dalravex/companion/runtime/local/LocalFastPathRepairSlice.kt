package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

data class LocalFastPathRepairSlice(
    val failedStepIndex: Int,
    val resumeStepIndex: Int,
    val failedStep: String,
    val replacedSegment: String,
    val resumeChecks: String,
    private val originalPlan: String,
) {
    // Repair steps first, then the original plan from the 1-based resumeStepIndex onward.
    fun splice(repairPlan: String, maxActions: Int): String? {
        val original = runCatching { JSONObject(originalPlan) }.getOrNull() ?: return null
        val originalSteps = original.optJSONArray("steps") ?: return null
        val repair = runCatching { JSONObject(repairPlan) }.getOrNull() ?: return null
        val repairSteps = repair.optJSONArray("steps") ?: return null
        // Unparsable JSON, a missing steps array or rejected repair steps yield null, never a
        // partial plan.
        if (!isSafeFastPathRepairSteps(repairSteps, maxActions)) return null

        val splicedSteps = JSONArray()
        for (index in 0 until repairSteps.length()) {
            splicedSteps.put(repairSteps.getJSONObject(index))
        }
        // With 2 repair steps, 5 original steps and resume 3, original steps 3 to 5 follow, giving
        // 5 steps.
        for (index in resumeStepIndex - 1 until originalSteps.length()) {
            splicedSteps.put(originalSteps.getJSONObject(index))
        }
        // Null when nothing from the original plan remains to resume.
        if (splicedSteps.length() <= repairSteps.length()) return null
        return JSONObject(original.toString())
            .put("steps", splicedSteps)
            .put("stopOnFailure", true)
            .toString()
    }

    companion object {
        /**
         * The plan resumes at the first check after the step that failed (0-based failedIndex),
         * so the repair replaces every step before that check; with no check left it resumes
         * right after the failed step. Null when no step follows the failed one, as splice would
         * refuse any repair.
         */
        fun of(planInput: String, failedIndex: Int): LocalFastPathRepairSlice? {
            val steps = runCatching { JSONObject(planInput).getJSONArray("steps") }.getOrNull() ?: return null
            if (failedIndex + 1 >= steps.length()) return null
            fun isCheck(index: Int) = steps.optJSONObject(index)?.optString("action") in RESUME_CHECK_ACTIONS
            val resumeIndex = (failedIndex + 1 until steps.length()).firstOrNull(::isCheck) ?: (failedIndex + 1)
            return LocalFastPathRepairSlice(
                failedStepIndex = failedIndex + 1,
                resumeStepIndex = resumeIndex + 1,
                failedStep = steps.get(failedIndex).toString(),
                replacedSegment = JSONArray((failedIndex until resumeIndex).map(steps::get)).toString(),
                resumeChecks = JSONArray((resumeIndex until steps.length()).takeWhile(::isCheck).map(steps::get)).toString(),
                originalPlan = planInput,
            )
        }
    }
}

private val RESUME_CHECK_ACTIONS = setOf("wait_for", "verify")

/**
 * A repair may hold at most maxActions steps, each a JSON object using only the mobile-plan
 * actions the repair prompt allows. An empty repair is rejected, since it would resume the plan
 * from the same state that just failed.
 */
private fun isSafeFastPathRepairSteps(steps: JSONArray, maxActions: Int): Boolean {
    if (steps.length() == 0 || steps.length() > maxActions) return false
    return (0 until steps.length()).all { index ->
        val step = steps.optJSONObject(index) ?: return@all false
        step.optString("action").ifBlank { step.optString("type") }.trim().lowercase() in SAFE_REPAIR_ACTIONS
    }
}

private val SAFE_REPAIR_ACTIONS = setOf(
    "tap",
    "type",
    "press",
    "wait",
    "wait_for",
    "scroll_until",
    "scroll",
    "swipe",
    "open_app",
    "verify",
)

