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
}
