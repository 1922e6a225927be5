/*
 * Carries an artifact's title and content, plus optional recipient, subject, body and target
 * fields, for sharing.
 */
package ai.dalravex.companion.runtime.local

private data class ArtifactShareRequest(
    val title: String,
    val content: String,
    val to: String?,
    val subject: String?,
    val body: String?,
    val target: String?,
)
