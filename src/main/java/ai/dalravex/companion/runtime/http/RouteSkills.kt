/*
 * Sends free text and inputs to the core skill router and turns its JSON reply into a
 * SkillRouteResult. When no result can be parsed, or the call throws, it reports that nothing was
 * executed and returns the original text as the message.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.SkillRouteResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CoroutineScope.routeSkills(
    client: HttpRuntimeClient,
    text: String,
    inputs: Map<String, String>,
    limit: Int,
    allowAutoFastPath: Boolean,
    appPackage: String?
): SkillRouteResult {
    val body = JSONObject()
        .put("text", text)
        .put("inputs", JSONObject(inputs))
        .put("limit", limit)
        .put("allowAutoFastPath", allowAutoFastPath)
        .apply {
            // appPackage is sent only when it has non-blank content, so both null and "  " leave
            // the field out.
            if (!appPackage.isNullOrBlank()) {
                put("appPackage", appPackage)
            }
        }
        .toString()
        .toRequestBody(client.jsonMediaType)
    val request = Request.Builder()
        .url(client.coreUrl("/skills/route"))
        .post(body)
        .build()
    return runCatching {
        client.client.newCall(request).execute().use { response ->
            val json = asJsonOrNull(response.body?.string().orEmpty())
            // The HTTP status is not checked, so an error reply with a body that parses still goes
            // through toSkillRouteResult.
            json?.toSkillRouteResult() ?: SkillRouteResult(
                executed = false,
                message = text,
            )
        }
    }.getOrDefault(
        SkillRouteResult(
            executed = false,
            message = text,
        )
    )
}
