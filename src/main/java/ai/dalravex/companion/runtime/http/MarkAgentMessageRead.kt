/*
 * Marks one agent message as read by POSTing the conversation flag to a path built from the
 * encoded message id. The reply status and an optional ok field decide acceptance, and the reply
 * text supplies the message. A thrown error yields a rejected result with a user-facing error
 * text.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.RuntimeCommandResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CoroutineScope.markAgentMessageRead(
    client: HttpRuntimeClient,
    messageId: String,
    conversation: Boolean
): RuntimeCommandResult {
    val body = JSONObject()
        .put("conversation", conversation)
        .toString()
    val request = Request.Builder()
        .url(
            client.extensionUrl(
                "agent",
                "/messages/${messageId.encodePathSegment()}/read",
            )
        )
        .post(body.toRequestBody(client.jsonMediaType))
        .build()
    return runCatching {
        client.client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            val json = asJsonOrNull(responseText)
            // Falls back from the JSON message text to the raw body, and then to a fixed text only
            // when the body is blank, so a JSON body without a message field is shown whole.
            val message = json?.optionalText("message")
                ?: responseText.ifBlank {
                    "Agent message marked read."
                }
            // The ok lookup runs only after a success, so its default is true and only an explicit
            // false rejects; with no parsed JSON, success alone decides.
            RuntimeCommandResult(
                accepted = response.isSuccessful &&
                    (json?.optBoolean("ok", response.isSuccessful) ?: true),
                message = if (response.isSuccessful) {
                    // For example, a 404 reply with a message field of "gone" gives accepted false
                    // and "Mark read failed with HTTP 404: gone".
                    message
                } else {
                    "Mark read failed with HTTP ${response.code}: $message"
                },
            )
        }
    }.getOrElse { error ->
        RuntimeCommandResult(
            accepted = false,
            message = error.userMessage("Unable to mark agent message read"),
        )
    }
}
