/*
 * Holds an entry's name, description, search text and last-modified time in milliseconds.
 */
package ai.dalravex.companion.runtime.local

internal data class WorkspaceListEntry(
    val name: String,
    val description: String,
    val searchText: String,
    val lastModifiedMs: Long,
)
