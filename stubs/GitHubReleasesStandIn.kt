// Stand-in for GitHub's releases, which the app's update check reads: the REST API's latest
// release of a repository (api.github.com/repos/{owner}/{repo}/releases/latest) and the files of
// the latest release (github.com/{owner}/{repo}/releases/latest/download/{name}). A test publishes
// releases with their files; the newest published one is the latest, as on GitHub. Requests for
// other hosts go on to the stand-in given for them.
package ai.dalravex.companion.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GitHubReleasesStandIn(private val otherHosts: Dispatcher) : Dispatcher() {
    /** A file attached to a release. */
    data class Asset(val name: String, val contentType: String, val content: String)

    private data class Release(val repo: String, val tag: String, val notes: String, val assets: List<Asset>)

    private val releases = java.util.concurrent.CopyOnWriteArrayList<Release>()

    /** Publishes a release of repo ("owner/name"); it becomes that repository's latest. */
    fun publish(repo: String, tag: String, notes: String, vararg assets: Asset) {
        releases += Release(repo, tag, notes, assets.toList())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        // HTTP/2 carries the host as the :authority pseudo-header, HTTP/1.1 as Host.
        val host = (request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(':')
        return when (host) {
            "api.github.com" -> LATEST_API.matchEntire(path)?.let { latestRelease(it.groupValues[1]) } ?: notFound()
            "github.com" -> LATEST_DOWNLOAD.matchEntire(path)?.let { download(it.groupValues[1], it.groupValues[2]) } ?: notFound()
            else -> otherHosts.dispatch(request)
        }
    }

    private fun latest(repo: String): Release? = releases.lastOrNull { it.repo == repo }

    private fun latestRelease(repo: String): MockResponse {
        val release = latest(repo) ?: return notFound()
        val assets = JSONArray()
        release.assets.forEach { asset ->
            assets.put(
                JSONObject()
                    .put("name", asset.name)
                    .put("content_type", asset.contentType)
                    .put("size", asset.content.toByteArray().size)
                    .put("browser_download_url", "https://github.com/$repo/releases/download/${release.tag}/${asset.name}"),
            )
        }
        val body = JSONObject()
            .put("tag_name", release.tag)
            .put("name", release.tag)
            .put("body", release.notes)
            .put("html_url", "https://github.com/$repo/releases/tag/${release.tag}")
            .put("draft", false)
            .put("prerelease", false)
            .put("assets", assets)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun download(repo: String, name: String): MockResponse {
        val asset = latest(repo)?.assets?.firstOrNull { it.name == name } ?: return notFound()
        return MockResponse().setHeader("Content-Type", asset.contentType).setBody(asset.content)
    }

    private fun notFound() = MockResponse().setResponseCode(404)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("message", "Not Found").toString())

    private companion object {
        val LATEST_API = Regex("""/repos/([^/]+/[^/]+)/releases/latest""")
        val LATEST_DOWNLOAD = Regex("""/([^/]+/[^/]+)/releases/latest/download/([^/]+)""")
    }
}
