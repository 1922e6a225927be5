/*
 * Pairs a local file with its archive entry name and directory flag.
 */
package ai.dalravex.companion.runtime.local

import java.io.File

data class WorkspaceZipEntry(
    val source: File,
    val entryName: String,
    val isDirectory: Boolean,
)
