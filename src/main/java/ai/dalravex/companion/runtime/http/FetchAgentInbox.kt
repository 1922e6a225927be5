/*
 * Asks the agent extension for inbox contents by POSTing a JSON body holding only the limit, then
 * builds an AgentInboxFetchResult. The HTTP status sets accepted and picks one of two fixed
 * messages, the parsed body goes to toAgentInboxFetchResult, and any thrown error becomes a
 * rejected result.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.AgentInboxFetchResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CoroutineScope.fetchAgentInbox(
    client: HttpRuntimeClient,
    limit: Int
): AgentInboxFetchResult {
    val body = JSONObject()
        .put("limit", limit)
        .toString()
    val request = Request.Builder()
        .url(client.extensionUrl("agent", "/inbox/fetch"))
        .post(body.toRequestBody(client.jsonMediaType))
        .build()
    return runCatching {
        client.client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            val json = asJsonOrNull(responseText)
            // Called without a safe call, so it also receives null when the body did not parse;
            // for example, a 503 reply yields accepted false and "Agent inbox failed with HTTP
            // 503."
            json.toAgentInboxFetchResult(
                accepted = response.isSuccessful,
                message = if (response.isSuccessful) {
                    "Agent inbox refreshed."
                } else {
                    "Agent inbox failed with HTTP ${response.code}."
                },
            )
        }
    }.getOrElse { error ->
        AgentInboxFetchResult(
            accepted = false,
            message = error.userMessage("Unable to refresh agent inbox"),
        )
    }
}
