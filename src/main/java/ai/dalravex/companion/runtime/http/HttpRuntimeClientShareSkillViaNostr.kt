/*
 * Asks the skill-sharing extension to send the skill with this id to a recipient public key over
 * Nostr, and turns the HTTP reply into a RuntimeCommandResult. Any thrown error becomes a failed
 * result rather than an exception.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.RuntimeCommandResult
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun HttpRuntimeClient.sendSkillShareViaNostr(recipientPubkey: String, message: String, id: String): RuntimeCommandResult {
  val body = JSONObject()
    .put("recipientPubkey", recipientPubkey)
    .put("message", message)

  val request = Request.Builder()
    .url(extensionUrl("skill-sharing", "/skills/${encodePathSegment(id)}/share/nostr"))
    .post(body.toString().toRequestBody(jsonMediaType))
    .build()

  return runCatching {
    client.newCall(request).execute().use { response ->
      val raw = response.body?.string() ?: ""
      val json = asJsonOrNull(raw)
      // Success needs a 2xx status and a JSON ok field that is not false; a non-JSON body counts
      // as ok, so a 200 with {"ok":false} fails while a 200 with plain text succeeds.
      RuntimeCommandResult(
        success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) != false),
        message = (json?.optionalText("message")
          ?: raw.ifBlank { "Skill share sent." })
          .let { msg -> if (response.isSuccessful) msg else "Skill share failed with HTTP ${response.code}: $msg" },
      )
    }
  }.getOrElse { error ->
    RuntimeCommandResult(false, error.userMessage("Unable to send skill share"))
  }
}
