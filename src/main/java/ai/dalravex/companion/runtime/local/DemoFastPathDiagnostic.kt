/*
 * Holds the result of one fast-path generation attempt (outcome, detail, validation issues,
 * candidate preview and timestamp) and converts it to and from JSON. fromJson always passes the
 * rebuilt instance through bounded, so text read back from storage is redacted and size-capped the
 * same way as new diagnostics. userMessage maps each outcome to a fixed sentence, except
 * NotAttempted, which shows the detail.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

data class DemoFastPathDiagnostic(
    val outcome: DemoFastPathOutcome,
    val detail: String,
    val validationIssues: List<String> = emptyList(),
    val candidatePreview: String = "",
    val recordedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Writes the same keys that fromJson reads, storing the outcome as its storageValue so
     * fromStorage can map it back.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("outcome", outcome.storageValue)
            .put("detail", detail)
            .put("validationIssues", JSONArray(validationIssues))
            .put("candidatePreview", candidatePreview)
            .put("recordedAt", recordedAt)

    // Redacts account identity and caps the size of every text field.
    fun bounded(): DemoFastPathDiagnostic =
        copy(
            detail = detail.redactDemoPromptAccountIdentity()
                .trim()
                .take(MAX_DETAIL_CHARS),
            validationIssues = validationIssues
                .map {
                    // Each issue is truncated before blanks are filtered and duplicates removed,
                    // so issues differing only past 600 characters or in surrounding whitespace
                    // collapse into one; at most the first 24 survivors are kept.
                    it.redactDemoPromptAccountIdentity()
                        .trim()
                        .take(MAX_ISSUE_CHARS)
                }
                .filter { it.isNotBlank() }
                .distinct()
                .take(MAX_ISSUES),
            candidatePreview = candidatePreview.redactDemoPromptAccountIdentity()
                .trim()
                .take(MAX_CANDIDATE_CHARS),
        )

    fun userMessage(): String =
        when (outcome) {
            DemoFastPathOutcome.Generated ->
                "Fast path generated and locally validated."
            DemoFastPathOutcome.GeneratedAfterRepair ->
                "Fast path generated after one local repair pass."
            DemoFastPathOutcome.ModelDeclined ->
                "Fast path was not created because the model found insufficient replay evidence."
            DemoFastPathOutcome.InvalidResponse ->
                "Fast path was not created because the model response contained no runnable plan."
            DemoFastPathOutcome.SynthesisFailed ->
                "Fast path generation failed before a candidate was returned."
            DemoFastPathOutcome.RepairFailed ->
                "Fast path was not saved because its repair request failed."
            DemoFastPathOutcome.RepairDeclined ->
                "Fast path was not saved because the repair pass found no reliable plan."
            DemoFastPathOutcome.ValidationFailed ->
                "Fast path was not saved because the repaired candidate still failed local validation."
            // The only outcome whose message depends on detail; a blank detail falls back to the
            // generic sentence.
            DemoFastPathOutcome.NotAttempted ->
                detail.ifBlank { "Fast path generation was not attempted." }
        }

    companion object {
        private const val MAX_DETAIL_CHARS = 1_000
        private const val MAX_CANDIDATE_CHARS = 12_000
        private const val MAX_ISSUES = 24
        private const val MAX_ISSUE_CHARS = 600

        /**
         * An unknown or missing outcome becomes NotAttempted, and a recordedAt that is missing or
         * not positive (optLong gives 0) is replaced by the current time.
         */
        fun fromJson(json: JSONObject?): DemoFastPathDiagnostic? {
            if (json == null) return null
            return DemoFastPathDiagnostic(
                DemoFastPathOutcome.fromStorage(json.optString("outcome")),
                json.optString("detail"),
                json.optJSONArray("validationIssues").toStringList(),
                json.optString("candidatePreview"),
                json.optLong("recordedAt").takeIf { it > 0L }
                    ?: System.currentTimeMillis(),
            ).bounded()
        }
    }
}
