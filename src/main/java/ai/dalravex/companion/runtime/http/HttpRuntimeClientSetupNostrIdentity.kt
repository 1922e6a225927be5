/*
 * Sends a relay list and an optional secret key to the runtime's nostr setup endpoint, blocking on
 * the IO dispatcher. The reply, or any thrown error, is mapped into a NostrSetupResult.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.NostrSetupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.setupNostrIdentity(
    relays: List<String>,
    secretKey: String?,
): NostrSetupResult = withContext(Dispatchers.IO) {
    // Blank relay entries are dropped, so ["a", " "] is sent as one relay. An empty list still
    // sends an empty array.
    val payload =
        JSONObject()
            .put("relays", JSONArray(relays.filter { it.isNotBlank() }))

    // A blank key is left out so the runtime keeps or generates its own identity.
    secretKey
        ?.takeIf { it.isNotBlank() }
        ?.let { payload.put("nsec", it) }

    // The payload is serialized here, so the optional key must be added before this point.
    val request = Request.Builder()
        .url(extensionUrl("nostr", "/setup-key"))
        .post(payload.toString().toRequestBody(jsonMediaType))
        .build()

    runCatching {
        client.newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().asJsonOrNull()
            // The parsed body, including null, is passed on with the status and a fallback text
            // chosen by that status.
            json.toNostrSetupResult(
                succeeded = response.isSuccessful,
                fallbackMessage =
                    if (response.isSuccessful) {
                        "Sharing identity saved."
                    } else {
                        "Sharing identity failed with HTTP ${response.code}."
                    },
            )
        }
    }.getOrElse { error ->
        NostrSetupResult(
            succeeded = false,
            userMessage = userMessage(error, "Unable to set up sharing identity"),
        )
    }
}
