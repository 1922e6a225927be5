/*
 * Saves a Nostr contact through the nostr extension's contacts endpoint and reports the outcome as
 * a RuntimeCommandResult. The call runs on the IO dispatcher. Success follows only the HTTP
 * status, and any thrown error becomes a failed result with a user message.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.RuntimeCommandResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.saveNostrContact(
    pubkeyOrNpub: String,
    label: String,
    relays: List<String>,
    trusted: Boolean,
): RuntimeCommandResult = withContext(Dispatchers.IO) {
    // The key or npub always goes under "npub", and blank relay entries are dropped. For example,
    // ["r1", " "] sends only ["r1"].
    val payload = JSONObject()
        .put("npub", pubkeyOrNpub)
        .put("label", label)
        .put("relays", JSONArray(relays.filter { it.isNotBlank() }))
        .put("trusted", trusted)
        .toString()
        .toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(extensionUrl("nostr", "/contacts"))
        .post(payload)
        .build()

    runCatching {
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            val json = bodyText.asJsonOrNull()
            val message = json?.optionalText("message")
                ?: if (bodyText.isBlank()) "Contact saved." else bodyText
            // A JSON body is used only for its message, and any success field in it is ignored. A
            // failed status puts the HTTP code in front of that message, so a 404 reply with body
            // "missing" gives "Contact failed with HTTP 404: missing".
            RuntimeCommandResult(
                succeeded = response.isSuccessful,
                message = if (response.isSuccessful) {
                    message
                } else {
                    "Contact failed with HTTP ${response.code}: $message"
                },
            )
        }
    }.getOrElse { error ->
        RuntimeCommandResult(
            succeeded = false,
            message = error.userMessage("Unable to save contact"),
        )
    }
}
