/*
 * Fetches the newest Android release description over HTTP and turns it into a GitHubAppRelease.
 * latestRelease runs on the IO dispatcher and tries the release manifest first. It asks the
 * latest-release API only if that fails, and each attempt goes through fetchRelease with its own
 * parser.
 */
package ai.dalravex.companion.update

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Checks GitHub for the latest DalraVex Android release. */
class GitHubAppUpdateClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    /** Prefer the app-specific manifest; fall back to GitHub's latest-release API. */
    suspend fun latestRelease(): GitHubAppRelease = withContext(Dispatchers.IO) {
        try {
            fetchRelease(LATEST_RELEASE_MANIFEST_URL, ::parseReleaseManifest)
        } catch (manifestFailure: Throwable) {
            // Any failure above, including the manifest parser rejecting the content, falls back
            // to the API request.
            try {
                fetchRelease(LATEST_RELEASE_API_URL, ::parseLatestRelease)
            } catch (apiFailure: Throwable) {
                // Both failures reach the caller, because the API error carries the manifest error
                // as a suppressed exception.
                apiFailure.addSuppressed(manifestFailure)
                throw apiFailure
            }
        }
    }

    private fun fetchRelease(
        url: String,
        parser: (String) -> GitHubAppRelease,
    ): GitHubAppRelease {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .header("User-Agent", "DalraVex-Android")
            .get()
            .build()
        // The body is read before the status check so that a JSON error message can go into the
        // exception. Otherwise, for example for a plain 404 page, the text is "HTTP 404".
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                throw IOException("GitHub update check failed: ${message.orEmpty().ifBlank { "HTTP ${response.code}" }}")
            }
            return parser(body)
        }
    }
}
