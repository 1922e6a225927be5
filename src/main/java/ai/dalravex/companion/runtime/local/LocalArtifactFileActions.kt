/*
 * Turns a RunArtifact into a stored file and hands it to other apps: a viewer, the share sheet, or
 * the shared Downloads collection. Each action first calls writeArtifactForUiAction, which reuses
 * a stored file matching the artifact's file name or writes a new one through LocalArtifactStore.
 * Every action returns a short status message rather than throwing.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunArtifact
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object LocalArtifactFileActions {
    /**
     * Any exception from startActivity, such as no app handling the MIME type, becomes the "No app
     * can open" message.
     */
    fun open(context: Context, artifact: RunArtifact): String {
        val stored = writeArtifactForUiAction(context, artifact)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(stored.uri, stored.mimeType)
            // The read grant covers the content URI, including the copy in clipData; NEW_TASK
            // allows starting from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            clipData = ClipData.newUri(context.contentResolver, stored.fileName, stored.uri)
        }
        return runCatching {
            context.startActivity(intent)
            "Opening ${stored.fileName}"
        }.getOrElse {
            "No app can open ${stored.fileName}"
        }
    }

    fun share(context: Context, artifact: RunArtifact): String {
        val stored = writeArtifactForUiAction(context, artifact)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = stored.mimeType
            putExtra(Intent.EXTRA_STREAM, stored.uri)
            putExtra(Intent.EXTRA_SUBJECT, stored.fileName)
            putExtra(Intent.EXTRA_TEXT, "DalraVex artifact: ${stored.fileName}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(context.contentResolver, stored.fileName, stored.uri)
        }
        return runCatching {
            // NEW_TASK goes on the chooser because the chooser, not the inner send intent, is what
            // gets started.
            context.startActivity(Intent.createChooser(intent, "Share ${stored.fileName}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Share sheet opened"
        }.getOrElse {
            "Unable to open share sheet"
        }
    }

    fun saveToDownloads(context: Context, artifact: RunArtifact): String {
        val store = LocalArtifactStore(context)
        val stored = writeArtifactForUiAction(context, artifact)
        // MediaStore.Downloads and RELATIVE_PATH need Android 10 (API 29), so older versions are
        // pointed to Share.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "Use Share on this Android version."
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, stored.fileName)
            put(MediaStore.Downloads.MIME_TYPE, stored.mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DalraVex")
            // IS_PENDING = 1 hides the new entry from other apps until the copy finishes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return "Unable to save file"
        return runCatching {
            resolver.openOutputStream(target)?.use { output ->
                stored.file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("No output stream")
            // Reuses values with only IS_PENDING = 0, which publishes the file without rewriting
            // its other columns.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(target, values, null, null)
            // The export is recorded only after publishing; if recording throws, the catch still
            // deletes the entry.
            store.recordExport(stored, target)
            "Saved to Downloads/DalraVex"
        }.getOrElse {
            // Drop the half-written pending entry
            runCatching { resolver.delete(target, null, null) }
            "Unable to save file"
        }
    }

    private fun writeArtifactForUiAction(context: Context, artifact: RunArtifact): LocalStoredArtifact {
        val store = LocalArtifactStore(context)
        // Reuse an already stored file when one exists under the artifact's file name
        artifact.fileName
            ?.takeIf { it.isNotBlank() }
            ?.let { name -> store.findArtifact(name, false)?.let { return it } }
        // Otherwise writes a new file named from fileName, or from title when fileName is null.
        return store.writeArtifact(artifact.fileName ?: artifact.title, artifact.contentMarkdown)
    }
}
