/*
 * Kinds of local artifact, each carrying a human-readable label.
 */
package ai.dalravex.companion.runtime.local

enum class LocalArtifactType(val displayName: String) {
    Markdown("Markdown"),
    Summary("Summary"),
    StructuredRecord("Structured Record"),
}
