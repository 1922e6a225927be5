/*
 * Run output record; type defaults to "Markdown", while file name and MIME type may be null.
 */
package ai.dalravex.companion.runtime

data class RunArtifact(
    val id: String,
    val title: String,
    val type: String = "Markdown",
    val contentMarkdown: String,
    val fileName: String? = null,
    val mimeType: String? = null
)
