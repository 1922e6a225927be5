/*
 * Requests a preview plan for one skill by POSTing its inputs to the core preview path, and sends
 * the call through commandClient rather than client. A parsed reply becomes the plan whatever the
 * status. Otherwise the code builds a plan that carries only a status message.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.SkillPreviewPlan
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CoroutineScope.previewSkill(
    client: HttpRuntimeClient,
    id: String,
    inputs: Map<String, String>
): SkillPreviewPlan {
    val body = JSONObject()
        .put("inputs", JSONObject(inputs))
        .toString()
        .toRequestBody(client.jsonMediaType)
    val request = Request.Builder()
        .url(client.coreUrl("/skills/${id.encodePathSegment()}/preview"))
        .post(body)
        .build()
    return runCatching {
        client.commandClient.newCall(request).execute().use { response ->
            val json = asJsonOrNull(response.body?.string().orEmpty())
            // A 500 reply with a body that does not parse gives "Preview failed with HTTP 500."; a
            // thrown error instead falls to the not-available plan below.
            json?.toSkillPreviewPlan(id) ?: SkillPreviewPlan(
                skillId = id,
                message = if (response.isSuccessful) {
                    "Preview is empty."
                } else {
                    "Preview failed with HTTP ${response.code}."
                },
            )
        }
    }.getOrDefault(
        SkillPreviewPlan(
            skillId = id,
            message = "Preview is not available yet.",
        )
    )
}
