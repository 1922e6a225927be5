/*
 * Starts a normal-mode run of a skill on the core service and reports it as a SkillRunSummary. It
 * follows the same read, parse and fallback steps as the fast-path call, but it sends through
 * commandClient and adds mode "normal" to the body.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.runSkill(
    id: String,
    inputs: Map<String, String>,
): SkillRunSummary = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("inputs", JSONObject(inputs))
        .put("mode", "normal")
        .toString()
        .toRequestBody(jsonMediaType)

    val request = Request.Builder()
        .url(coreUrl("/skills/${encodePathSegment(id)}/run"))
        .post(payload)
        .build()

    runCatching {
        commandClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            val json = bodyText.asJsonOrNull()
            // Without a parsed summary, the HTTP status alone decides the result: a success status
            // gives Running with no error, and any other status gives Failed with the code in the
            // message.
            json?.toSkillRunSummary(fallbackSkillId = id)
                ?: SkillRunSummary(
                    id = "skill-run-${System.currentTimeMillis()}",
                    skillId = id,
                    status = if (response.isSuccessful) SkillRunStatus.Running else SkillRunStatus.Failed,
                    error = if (response.isSuccessful) null else "Run failed with HTTP ${response.code}.",
                )
        }
    }.getOrElse {
        // This is reached when the call or the body read throws. The error text is fixed and does
        // not say what was thrown.
        SkillRunSummary(
            id = "skill-run-${System.currentTimeMillis()}",
            skillId = id,
            status = SkillRunStatus.Failed,
            error = "Skill run endpoint is not available yet.",
        )
    }
}
