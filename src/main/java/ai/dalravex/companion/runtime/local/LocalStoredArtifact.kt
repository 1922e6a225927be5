/*
 * Describes one stored artifact: its title, file and Uri, MIME type, modification time and size.
 */
package ai.dalravex.companion.runtime.local

import android.net.Uri
import java.io.File

data class LocalStoredArtifact(
    val title: String,
    val fileName: String,
    val file: File,
    val uri: Uri,
    val mimeType: String,
    val lastModifiedMs: Long,
    val sizeBytes: Long,
)
