/*
 * Posts a fast-path run request for a skill to the core service and turns the reply into a
 * SkillRunSummary. The blocking call runs on the IO dispatcher and the body is read once. A
 * summary is built from the reply's JSON when possible, otherwise from the HTTP status, and any
 * thrown error gives a Failed summary.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.runFastPath(
    skillId: String,
    fastPathId: String,
    inputs: Map<String, String>,
): SkillRunSummary = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("inputs", JSONObject(inputs))
        .toString()
        .toRequestBody(jsonMediaType)

    val request = Request.Builder()
        .url(
            coreUrl(
                "/skills/${encodePathSegment(skillId)}/fast-paths/${encodePathSegment(fastPathId)}/run",
            ),
        )
        .post(payload)
        .build()

    runCatching {
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            val json = bodyText.asJsonOrNull()
            // A local summary is made when the body gives no JSON or no summary. For example, an
            // empty 200 reply gives Running with no error, and an empty 503 reply gives Failed
            // with "Fast path failed with HTTP 503.".
            json?.toSkillRunSummary(fallbackSkillId = skillId)
                ?: SkillRunSummary(
                    id = "fast-path-${System.currentTimeMillis()}",
                    skillId = skillId,
                    status = if (response.isSuccessful) {
                        SkillRunStatus.Running
                    } else {
                        SkillRunStatus.Failed
                    },
                    error = if (response.isSuccessful) null else "Fast path failed with HTTP ${response.code}.",
                )
        }
    }.getOrElse {
        // This is reached when the call or the body read throws, such as when there is no
        // connection. The id is still stamped with the current time in milliseconds.
        SkillRunSummary(
            id = "fast-path-${System.currentTimeMillis()}",
            skillId = skillId,
            status = SkillRunStatus.Failed,
            error = "Fast path endpoint is not available yet.",
        )
    }
}
