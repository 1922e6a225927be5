/*
 * Holds the entries chosen for an archive plus the paths left out.
 */
package ai.dalravex.companion.runtime.local

data class WorkspaceZipPlan(
    val entries: List<WorkspaceZipEntry>,
    val skippedPaths: List<String>,
)
