package ai.dalravex.companion.runtime.local

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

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
    return baseUrl.trim().trimEnd('/') + "/" + path.trim().trimStart('/')
}

internal fun JSONObject?.toGatewayQuota(): DalraVexGatewayQuota {
    val json = this ?: JSONObject()
    val dailyRequestCount = json.optLong(
        "daily_request_count",
        json.optLong("request_count", 0L),
    ).coerceAtLeast(0L)
    val dailyRequestSoftLimit = json.optLong(
        "daily_request_soft_limit",
        json.optLong("request_limit", 0L),
    ).coerceAtLeast(0L)
    val dailySoftLimitExceeded = json.optBoolean("daily_soft_limit_exceeded", false)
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

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
