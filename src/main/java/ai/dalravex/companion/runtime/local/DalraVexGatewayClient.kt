package ai.dalravex.companion.runtime.local

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DalraVexGatewayClient(
  private val baseUrl: String = "https://api.gateway.example",
  private val httpClient: OkHttpClient = defaultDalraVexGatewayHttpClient(),
) {
  suspend fun redeemInvite(inviteCode: String): DalraVexGatewayAccess =
    withContext(Dispatchers.IO) {
      // The invite code is sent trimmed.
      val payload = JSONObject().put("invite_code", inviteCode.trim()).toString()
      val request = Request.Builder()
        .url(dalraVexGatewayUrl(baseUrl, "/v1/beta/redeem"))
        .post(payload.toRequestBody(JSON_MEDIA_TYPE))
        .header("Accept", "application/json")
        .build()
      request.executeJson { json ->
        DalraVexGatewayAccess(
          accessToken = json.optString("access_token").trim().ifBlank {
            throw IOException("Gateway response did not include an access token.")
          },
          expiresAt = json.optString("expires_at").trim(),
          quota = json.optJSONObject("quota").toGatewayQuota(),
        )
      }
    }

  suspend fun getQuota(accessToken: String): DalraVexGatewayQuota =
    withContext(Dispatchers.IO) {
      val request = Request.Builder()
        .url(dalraVexGatewayUrl(baseUrl, "/v1/beta/quota"))
        .get()
        .header("Accept", "application/json")
        .header("Authorization", "Bearer ${accessToken.trim()}")
        .build()
      request.executeJson { json -> json.toGatewayQuota() }
    }

  /**
   * Blocking call; callers wrap it in Dispatchers.IO.
   */
  private fun <T> Request.executeJson(parse: (JSONObject) -> T): T =
    httpClient.newCall(this).execute().use { response ->
      val rawBody = response.body?.string().orEmpty()
      // A non-JSON body becomes null so HTTP errors still report their status code.
      val json = runCatching { JSONObject(rawBody) }.getOrNull()
      // Checked before JSON validity, so a failing status always raises
      // DalraVexGatewayException, falling back to "gateway_error" and a generic message when the
      // body lacks them.
      if (!response.isSuccessful) {
        val error = json?.optJSONObject("error")
        throw DalraVexGatewayException(
          statusCode = response.code,
          errorCode = error?.optString("code")?.trim().orEmpty().ifBlank { "gateway_error" },
          message = error?.optString("message")?.trim().orEmpty().ifBlank {
            "Gateway request failed with HTTP ${response.code}."
          },
        )
      }
      if (json == null) {
        throw IOException("Gateway returned an invalid JSON response.")
      }
      parse(json)
    }
}
