/*
 * Immutable record of one local artifact and its Markdown content.
 */
package ai.dalravex.companion.runtime.local

data class LocalArtifact(
    val id: String,
    val title: String,
    val type: LocalArtifactType,
    val contentMarkdown: String,
)
