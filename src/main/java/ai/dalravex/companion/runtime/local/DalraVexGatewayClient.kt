/*
 * Calls a gateway's JSON HTTP API on the IO dispatcher. redeemInvite posts an invite code and
 * builds an access record, and getQuota fetches usage with a bearer token. Both go through
 * executeJson, which runs the call synchronously and turns failing statuses into
 * DalraVexGatewayException and unparsable bodies into IOException before handing the object to a
 * parser. toGatewayQuota maps fields leniently: it accepts a null object, missing keys and
 * alternate field names, and clamps every count to zero or more.
 */
package ai.dalravex.companion.runtime.local

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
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
      // The invite code is trimmed before sending, so surrounding whitespace never reaches the
      // gateway.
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

  private fun <T> Request.executeJson(parse: (JSONObject) -> T): T =
    httpClient.newCall(this).execute().use { response ->
      val rawBody = response.body?.string().orEmpty()
      // A parse failure is turned into null rather than thrown, so the status check below runs
      // first.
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
      // Reached only on success, when a 2xx response carries a body that is not a JSON object.
      if (json == null) {
        throw IOException("Gateway returned an invalid JSON response.")
      }
      parse(json)
    }
}

internal fun defaultDalraVexGatewayHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()
}

// Joins base URL and path with exactly one slash between them.
fun dalraVexGatewayUrl(baseUrl: String, path: String): String {
    // Example: a base of "h/" and a path of "/v1/x" give "h/v1/x".
    return baseUrl.trim().trimEnd('/') + "/" + path.trim().trimStart('/')
}

internal fun JSONObject?.toGatewayQuota(): DalraVexGatewayQuota {
    val json = this ?: JSONObject()
    // The new key wins, and request_count is the fallback; {"request_count": -3} gives -3, which
    // is then clamped to 0.
    val dailyRequestCount = json.optLong(
        "daily_request_count",
        json.optLong("request_count", 0L),
    ).coerceAtLeast(0L)
    val dailyRequestSoftLimit = json.optLong(
        "daily_request_soft_limit",
        json.optLong("request_limit", 0L),
    ).coerceAtLeast(0L)
    val dailySoftLimitExceeded = json.optBoolean("daily_soft_limit_exceeded", false)
    // Falls back to resets_at and then to an empty string.
    val dailyResetsAt = json.optString("daily_resets_at", json.optString("resets_at")).trim()
    return DalraVexGatewayQuota(
        dailyRequestCount = dailyRequestCount,
        dailyRequestSoftLimit = dailyRequestSoftLimit,
        dailySoftLimitExceeded = dailySoftLimitExceeded,
        dailyResetsAt = dailyResetsAt,
        monthlyRequestCount = json.optLong("monthly_request_count", 0L).coerceAtLeast(0L),
        monthlyRequestLimit = json.optLong("monthly_request_limit", 0L).coerceAtLeast(0L),
        monthlyRequestsRemaining = json.optLong("monthly_requests_remaining", 0L).coerceAtLeast(0L),
        monthlyResetsAt = json.optString("monthly_resets_at").trim(),
        accessExpiresAt = json.optString("expires_at").trim(),
        inputTokens = json.optLong("input_tokens", 0L).coerceAtLeast(0L),
        outputTokens = json.optLong("output_tokens", 0L).coerceAtLeast(0L),
        cachedTokens = json.optLong("cached_tokens", 0L).coerceAtLeast(0L),
        reasoningTokens = json.optLong("reasoning_tokens", 0L).coerceAtLeast(0L),
        totalTokens = json.optLong("total_tokens", 0L).coerceAtLeast(0L),
    )
}

/**
 * Used for the redeem request body.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
