/*
 * Records one exported file's title, file name, URI, MIME type and export timestamp.
 */
package ai.dalravex.companion.runtime.local

import android.net.Uri

data class LocalExportedArtifact(
  val title: String,
  val fileName: String,
  val uri: Uri,
  val mimeType: String,
  val exportedAtMs: Long,
)
