/*
 * Immutable release details handed from the update parsers to callers.
 */
package ai.dalravex.companion.update

data class GitHubAppRelease(
    val version: String,
    val name: String,
    val notes: String,
    val releaseUrl: String,
    val apkUrl: String,
)
