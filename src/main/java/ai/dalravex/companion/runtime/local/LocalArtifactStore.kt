/*
 * Stores text artifacts and zip archives in an app-private "workspace/artifacts" folder and
 * answers lookups against them with plain status strings. LocalArtifactStore writes files and
 * lists them newest first. It resolves a query through exact, substring and all-words tiers, and
 * the same tiers drive deletion and the markdown context builders. Zip creation runs in three
 * steps: selectWorkspaceArchiveSources picks top-level entries, collectWorkspaceZipEntries walks
 * them into a plan of entry names, and writeWorkspaceZip streams that plan. Records of files
 * exported elsewhere are kept as a JSON array in SharedPreferences, which is read and rewritten
 * whole on each change.
 */
package ai.dalravex.companion.runtime.local

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no file list in memory; each call rereads the artifacts directory, so changes made on disk
 * between calls are picked up.
 */
class LocalArtifactStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Also the root for zip sources; zip files written here are listed as artifacts but are never
     * picked as archive sources.
     */
    private val artifactDir = File(appContext.filesDir, "workspace/artifacts")
    /**
     * FileProvider authority used to turn each stored file into a content URI.
     */
    private val authority = "${appContext.packageName}.files"
    /**
     * Holds only the JSON-encoded export records under EXPORTED_ARTIFACTS_KEY.
     */
    private val prefs = appContext.getSharedPreferences("local_artifact_exports", Context.MODE_PRIVATE)

    /**
     * The file name comes from the title, so two titles that clean to the same name share one file
     * and the later write replaces the earlier content; "My Notes" and "My:Notes" both become
     * "My_Notes.md".
     */
    fun writeArtifact(title: String, content: String): LocalStoredArtifact {
        artifactDir.mkdirs()
        val fileName = artifactFileName(title)
        val file = File(artifactDir, fileName)
        // Blank content still produces a non-empty file with a placeholder line.
        file.writeText(content.trim().ifBlank { "(empty artifact)" })
        return file.toStoredArtifact(title = title.ifBlank { fileName })
    }

    /**
     * Returns a readable report instead of throwing; each refusal states that no zip was created,
     * and a zip is written only when every matched path could be planned.
     */
    fun writeZipArchive(title: String, query: String): String {
        artifactDir.mkdirs()
        val fileName = zipFileName(title)
        val file = File(artifactDir, fileName)
        val sources = selectWorkspaceArchiveSources(
            workspaceRoot = artifactDir,
            query = query,
            archiveName = fileName,
        )
        if (sources.isEmpty()) {
            return "No DalraVex workspace files or folders matched `${query.ifBlank { "all" }}`. No zip file was created."
        }

        val entries = collectWorkspaceZipEntries(artifactDir, sources)
        if (entries.entries.isEmpty()) {
            return "No readable DalraVex workspace entries matched `${query.ifBlank { "all" }}`. No zip file was created."
        }
        // Any skipped path stops the whole archive rather than producing a partial one; at most
        // twelve paths are named in the message.
        if (entries.skippedPaths.isNotEmpty()) {
            return "Could not safely archive all matched workspace entries. Unreadable or unsafe paths: ${entries.skippedPaths.take(12).joinToString(", ")}. No zip file was created."
        }

        // Failures while writing, including the duplicate-name check in writeWorkspaceZip, land in
        // onFailure, which deletes the partly written file before reporting.
        runCatching {
            writeWorkspaceZip(file, entries.entries)
        }.fold(
            onSuccess = {
                val stored = file.toStoredArtifact(title = title.ifBlank { fileName })
                return buildString {
                    appendLine("Created ${stored.fileName} from ${sources.size} workspace source${if (sources.size == 1) "." else "s."}")
                    appendLine("Workspace: DalraVex app-private workspace.")
                    // Entries such as "reports/" count as folders and all others as files, so a
                    // folder holding two notes reports "2 files, 1 folder".
                    appendLine("Entries: ${entries.entries.count { !it.isDirectory }} file${if (entries.entries.count { !it.isDirectory } == 1) "" else "s"}, ${entries.entries.count { it.isDirectory }} folder${if (entries.entries.count { it.isDirectory } == 1) "" else "s"}.")
                    appendLine("Sources:")
                    // Only the first twelve top-level sources are listed; with 15 sources the last
                    // line reads "- ... 3 more".
                    sources.take(12).forEach { source ->
                        appendLine("- ${source.name}${if (source.isDirectory) "/" else ""}")
                    }
                    if (sources.size > 12) {
                        appendLine("- ... ${sources.size - 12} more")
                    }
                }.trim()
            },
            onFailure = { error ->
                runCatching { file.delete() }
                return "Could not create $fileName: ${error.message ?: error.javaClass.simpleName}"
            },
        )
    }

    /**
     * titleHint goes through the same search as findArtifact, and with no match the newest file is
     * returned.
     */
    fun latestArtifact(titleHint: String? = null): LocalStoredArtifact? {
        return findArtifact(titleHint, fallbackToLatest = true)
    }

    /**
     * Only regular files count, so subfolders never appear; sorting by modification time puts the
     * latest artifact at index 0 for every caller, and a missing directory gives an empty list.
     */
    fun listArtifacts(limit: Int = 20): List<LocalStoredArtifact> {
        return artifactDir.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.take(limit)
            ?.map { file -> file.toStoredArtifact() }
            .orEmpty()
    }

    fun findArtifact(query: String? = null, fallbackToLatest: Boolean = true): LocalStoredArtifact? {
        // Loads every artifact, newest first, so each tier below returns the most recent match.
        val artifacts = listArtifacts(Int.MAX_VALUE)
        if (artifacts.isEmpty()) return null

        // Example: "My_Notes.md" normalizes to "my notes md", since punctuation and underscores
        // become single spaces.
        val normalizedQuery = query
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.normalizeArtifactSearchText()
            .orEmpty()
        // A null or blank query returns the newest artifact, or null when fallback is off.
        if (normalizedQuery.isBlank()) return if (fallbackToLatest) artifacts.firstOrNull() else null

        // Cleans the query the same way writeArtifact builds names, so "My Notes" is compared as
        // "my_notes.md" and finds the file that title would have produced.
        val queryFileName = artifactFileName(query.orEmpty()).lowercase(Locale.US)
        artifacts.firstOrNull { artifact ->
            artifact.fileName.equals(query, ignoreCase = true) ||
                artifact.fileName.lowercase(Locale.US) == queryFileName ||
                artifact.title.normalizeArtifactSearchText() == normalizedQuery
        }?.let { return it }

        // Second tier: the whole normalized query as a substring of title plus file name.
        artifacts.firstOrNull { artifact ->
            "${artifact.title} ${artifact.fileName}".normalizeArtifactSearchText().contains(normalizedQuery)
        }?.let { return it }

        // Every query token longer than one character must appear.
        val tokens = normalizedQuery
            .split(' ')
            .filter { it.length > 1 }
        // Third tier; a query made only of one-character tokens has no tokens left and matches
        // nothing here.
        artifacts.firstOrNull { artifact ->
            val searchable = "${artifact.title} ${artifact.fileName}".normalizeArtifactSearchText()
            tokens.isNotEmpty() && tokens.all { token -> searchable.contains(token) }
        }?.let { return it }

        // Nothing matched: the caller's flag decides between the newest file and null.
        return if (fallbackToLatest) artifacts.firstOrNull() else null
    }

    fun deleteArtifact(query: String): String {
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) {
            return "Delete File needs a filename, title, or query. No file was deleted."
        }
        // Fallback is off so an unmatched query never deletes the newest file.
        val artifact = findArtifact(cleanQuery, fallbackToLatest = false)
            ?: return "No DalraVex workspace file matched `$cleanQuery`. No file was deleted."
        val title = artifact.fileName
        // File.delete reports failure by returning false, which becomes the failure message.
        return if (artifact.file.delete()) {
            "Deleted $title from DalraVex workspace."
        } else {
            "Could not delete $title from DalraVex workspace."
        }
    }

    /**
     * Records are keyed by URI: exporting again to the same URI replaces its record, and only the
     * newest MAX_EXPORTED_ARTIFACT_RECORDS by export time are kept.
     */
    fun recordExport(artifact: LocalStoredArtifact, uri: Uri) {
        val exports = exportedArtifacts()
            .filterNot { it.uri == uri }
            .plus(
                LocalExportedArtifact(
                    title = artifact.title,
                    fileName = artifact.fileName,
                    uri = uri,
                    mimeType = artifact.mimeType,
                    exportedAtMs = System.currentTimeMillis(),
                ),
            )
            .sortedByDescending { it.exportedAtMs }
            .take(MAX_EXPORTED_ARTIFACT_RECORDS)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        saveExportedArtifacts(exports)
    }

    /**
     * Only records created by recordExport can be found here; deletion goes through the content
     * resolver using the stored URI.
     */
    fun deleteExportedArtifact(query: String): String {
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) {
            return "Delete Saved File needs a filename, title, or query. No exported file was deleted."
        }
        val exported = findExportedArtifact(cleanQuery)
            ?: return "No DalraVex-exported file matched `$cleanQuery`. DalraVex can only delete Downloads files it exported and recorded; Android scoped storage does not allow this app to delete arbitrary Downloads files by name."
        // The record is dropped whenever the resolver call returns, even with zero rows, but kept
        // when it throws so the deletion can be tried again.
        return runCatching {
            // ContentResolver.delete returns the number of rows removed; zero means the URI no
            // longer pointed at a row.
            appContext.contentResolver.delete(exported.uri, null, null)
        }.fold(
            onSuccess = { rows ->
                removeExportRecord(exported.uri)
                if (rows > 0) {
                    "Deleted exported file ${exported.fileName} from Downloads/DalraVex."
                } else {
                    "No Downloads/DalraVex row was found for ${exported.fileName}; removed the stale export record."
                }
            },
            onFailure = { error ->
                "Could not delete ${exported.fileName} from Downloads/DalraVex: ${error.message ?: error.javaClass.simpleName}. Android may require deleting this file from the system Files app."
            },
        )
    }

    fun latestArtifactContext(query: String? = null): String {
        // With a non-blank query there is no fallback, so a miss shows the list view instead of an
        // unrelated newest file.
        val artifact = findArtifact(query, fallbackToLatest = query.isNullOrBlank())
            ?: return artifactListContext(query)
        // Header lines followed by at most 2,400 characters of content, or a zip entry listing.
        return """
            # DalraVex Artifact

            Title: ${artifact.title.ifBlank { artifact.fileName }}
            File: ${artifact.fileName}
            MIME type: ${artifact.mimeType}
        """.trimIndent() + "\n\n" + artifact.file.previewMarkdown(limit = 2_400)
    }

    /**
     * Lists files and top-level folders together, newest first; when a query matches nothing,
     * recent entries are shown under a notice instead of an empty list.
     */
    fun artifactListContext(query: String? = null, limit: Int = 12): String {
        val files = listArtifacts(Int.MAX_VALUE)
            .map { artifact ->
                WorkspaceListEntry(
                    name = artifact.fileName,
                    description = "${artifact.mimeType}, ${artifact.sizeBytes} bytes",
                    searchText = "${artifact.title} ${artifact.fileName}",
                    lastModifiedMs = artifact.lastModifiedMs,
                )
            }
        // Folders are listed because they are valid archive sources; symbolic links are left out,
        // as in archive selection.
        val folders = (artifactDir.listFiles()
            ?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
            ?.map { folder ->
                WorkspaceListEntry(
                    name = "${folder.name}/",
                    description = "folder, recursive archive supported",
                    searchText = "${folder.name} folder directory",
                    lastModifiedMs = folder.lastModified(),
                )
            }
            ?: emptyList())
        val entries = (files + folders).sortedByDescending { it.lastModifiedMs }

        if (entries.isEmpty()) {
            return "No DalraVex workspace files or folders are available yet."
        }

        val normalizedQuery = query
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.normalizeArtifactSearchText()
            .orEmpty()
        val tokens = normalizedQuery
            .split(' ')
            .filter { it.length > 1 }
        val matches = if (normalizedQuery.isBlank()) {
            entries
        } else {
            entries.filter { entry ->
                val searchable = entry.searchText.normalizeArtifactSearchText()
                // An entry matches if it contains the whole query or every multi-character token.
                searchable.contains(normalizedQuery) || tokens.all { token -> searchable.contains(token) }
            }
        }
        // An unmatched non-blank query falls back to the full recent list, headed by the notice
        // below.
        val shown = if (matches.isNotEmpty() || normalizedQuery.isBlank()) matches else entries

        return buildString {
            appendLine("# DalraVex Workspace Files and Folders")
            appendLine()
            if (normalizedQuery.isNotBlank() && matches.isEmpty()) {
                appendLine("No exact match for `${query?.trim()}`; showing recent files.")
                appendLine()
            }
            // Numbered from 1 and capped at limit, 12 by default.
            shown.take(limit).forEachIndexed { index, entry ->
                appendLine("${index + 1}. ${entry.name} - ${entry.description}")
            }
        }.trim()
    }

    /**
     * The title defaults to the cleaned file name, and a blank explicit title also falls back to
     * the name.
     */
    private fun File.toStoredArtifact(title: String = displayArtifactTitle(this)): LocalStoredArtifact {
        return LocalStoredArtifact(
            title = title.ifBlank { name },
            fileName = name,
            file = this,
            uri = FileProvider.getUriForFile(appContext, authority, this),
            mimeType = name.inferArtifactMimeType(),
            lastModifiedMs = lastModified(),
            sizeBytes = length(),
        )
    }

    /**
     * Example: "weekly_report.md" becomes "weekly report"; ".md" leaves a blank base and falls
     * back to the whole name.
     */
    private fun displayArtifactTitle(file: File): String {
        return file.name
            .substringBeforeLast('.', missingDelimiterValue = file.name)
            .replace('_', ' ')
            .trim()
            .ifBlank { file.name }
    }

    /**
     * Keeps only the last path segment, so "a/b/notes" becomes "notes", then turns runs of
     * characters other than letters, digits, dot, underscore and hyphen into one underscore and
     * trims outer underscores and dots. The base is cut to 80 characters before ".md" is added, so
     * names reach 83 characters.
     */
    private fun artifactFileName(title: String): String {
        val cleanTitle = title
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()
            .ifBlank { "dalravex-artifact.md" }
        val safeBase = cleanTitle
            .replace(Regex("[^\\p{L}\\p{N}._-]+"), "_")
            .replace(Regex("_+"), "_")
            .trim('_', '.')
            .ifBlank { "dalravex-artifact" }
            .take(80)
        // .txt and .md names keep their extension; anything else gets ".md", so "notes.pdf"
        // becomes "notes.pdf.md".
        return if (safeBase.lowercase(Locale.US).endsWith(".txt") || safeBase.lowercase(Locale.US).endsWith(".md")) {
            safeBase
        } else {
            "$safeBase.md"
        }
    }

    /**
     * Same cleaning as artifactFileName but ensures a ".zip" ending; "backup" becomes
     * "backup.zip".
     */
    private fun zipFileName(title: String): String {
        val cleanTitle = title
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()
            .ifBlank { "dalravex-files.zip" }
        val safeBase = cleanTitle
            .replace(Regex("[^\\p{L}\\p{N}._-]+"), "_")
            .replace(Regex("_+"), "_")
            .trim('_', '.')
            .ifBlank { "dalravex-files" }
            .take(80)
        return if (safeBase.lowercase(Locale.US).endsWith(".zip")) safeBase else "$safeBase.zip"
    }

    /**
     * Malformed JSON gives an empty list; items that are not objects or lack a uri are dropped one
     * by one, a missing MIME type reads as text/plain and a missing time as 0.
     */
    private fun exportedArtifacts(): List<LocalExportedArtifact> {
        val raw = prefs.getString(EXPORTED_ARTIFACTS_KEY, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val uri = item.optString("uri")
                        .takeIf { it.isNotBlank() }
                        ?.let(Uri::parse)
                        ?: continue
                    add(
                        LocalExportedArtifact(
                            title = item.optString("title"),
                            fileName = item.optString("fileName"),
                            uri = uri,
                            mimeType = item.optString("mimeType").ifBlank { "text/plain" },
                            exportedAtMs = item.optLong("exportedAtMs"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The URI is stored in string form, which exportedArtifacts parses back.
     */
    private fun saveExportedArtifacts(exports: List<LocalExportedArtifact>) {
        val array = JSONArray()
        exports.forEach { export ->
            array.put(
                JSONObject()
                    .put("title", export.title)
                    .put("fileName", export.fileName)
                    .put("uri", export.uri.toString())
                    .put("mimeType", export.mimeType)
                    .put("exportedAtMs", export.exportedAtMs),
            )
        }
        prefs.edit()
            .putString(EXPORTED_ARTIFACTS_KEY, array.toString())
            .apply()
    }

    /**
     * Uses the same three tiers as findArtifact over the export records, in stored order (newest
     * first), with no fallback.
     */
    private fun findExportedArtifact(query: String): LocalExportedArtifact? {
        val normalizedQuery = query.normalizeArtifactSearchText()
        if (normalizedQuery.isBlank()) return null
        val queryFileName = artifactFileName(query).lowercase(Locale.US)
        val exports = exportedArtifacts()
        exports.firstOrNull { export ->
            export.fileName.equals(query, ignoreCase = true) ||
                export.fileName.lowercase(Locale.US) == queryFileName ||
                export.title.normalizeArtifactSearchText() == normalizedQuery
        }?.let { return it }
        exports.firstOrNull { export ->
            "${export.title} ${export.fileName}".normalizeArtifactSearchText().contains(normalizedQuery)
        }?.let { return it }

        val tokens = normalizedQuery.split(' ').filter { it.length > 1 }
        return exports.firstOrNull { export ->
            val searchable = "${export.title} ${export.fileName}".normalizeArtifactSearchText()
            tokens.isNotEmpty() && tokens.all { token -> searchable.contains(token) }
        }
    }

    /**
     * Rereads the current records before filtering, so only the given URI's record is removed.
     */
    private fun removeExportRecord(uri: Uri) {
        saveExportedArtifacts(exportedArtifacts().filterNot { it.uri == uri })
    }

    private companion object {
        private const val EXPORTED_ARTIFACTS_KEY = "exported_artifacts"
        /**
         * Cap on kept export records; older ones are dropped in recordExport.
         */
        private const val MAX_EXPORTED_ARTIFACT_RECORDS = 50
    }
}

/**
 * Filler words dropped from a query before the last, word-by-word tier of archive selection.
 */
private val WORKSPACE_ARCHIVE_QUERY_WORDS = setOf(
    "workspace",
    "file",
    "files",
    "folder",
    "folders",
    "directory",
    "directories",
    "zip",
    "archive",
    "compress",
    "the",
    "",
    "",
    "from",
    "",
    "under",
)

/**
 * Considers only regular files and folders directly under workspaceRoot, skipping symbolic links,
 * existing .zip files and the archive being written, so an archive never includes itself or
 * earlier archives. Candidates are ordered by name case-insensitively with a case-sensitive
 * tie-break.
 */
fun selectWorkspaceArchiveSources(
    workspaceRoot: File,
    query: String,
    archiveName: String,
): List<File> {
    val candidates = workspaceRoot.listFiles()
        .orEmpty()
        .filter { candidate ->
            (candidate.isFile || candidate.isDirectory) &&
                !Files.isSymbolicLink(candidate.toPath()) &&
                !candidate.name.equals(archiveName, ignoreCase = true) &&
                !(candidate.isFile && candidate.name.lowercase(Locale.US).endsWith(".zip"))
        }
        .sortedWith(compareBy({ it.name.lowercase(Locale.US) }, { it.name }))
    val normalizedQuery = query.trim().normalizeArtifactSearchText()
    // A blank query or a collection-wide phrase such as "all files" selects every candidate.
    if (normalizedQuery.isBlank() || normalizedQuery in setOf(
            "all",
            "*",
            "workspace",
            "files",
            "folders",
            "workspace files",
            "workspace folders",
            "all files",
            "all folders",
            "all workspace files",
            "all workspace folders",
            "all workspace sources",
        )
    ) {
        return candidates
    }

    // Matching falls back from exact names to substrings to individual query words.
    val exactName = query.trim().trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
    // Example: "reports/q1.md" gives exactName "q1.md" and "notes/" gives "notes", so path-like
    // queries still match a top-level name.
    val normalizedExactName = exactName.normalizeArtifactSearchText()
    val exactMatches = candidates.filter { candidate ->
        candidate.name.equals(query.trim(), ignoreCase = true) ||
            candidate.name.equals(exactName, ignoreCase = true) ||
            candidate.workspaceDisplayTitle().normalizeArtifactSearchText() == normalizedQuery ||
            candidate.workspaceDisplayTitle().normalizeArtifactSearchText() == normalizedExactName
    }
    // The first non-empty tier wins, and all matches in it are returned, not just the first.
    if (exactMatches.isNotEmpty()) return exactMatches

    val substringMatches = candidates.filter { candidate ->
        val searchable = "${candidate.workspaceDisplayTitle()} ${candidate.name}".normalizeArtifactSearchText()
        normalizedQuery in searchable || (normalizedExactName.isNotBlank() && normalizedExactName in searchable)
    }
    if (substringMatches.isNotEmpty()) return substringMatches

    // Example: "zip the reports folder" leaves only "reports"; if no words remain, nothing is
    // selected.
    val queryWords = normalizedQuery.split(' ')
        .filter { word -> word.length > 1 && word !in WORKSPACE_ARCHIVE_QUERY_WORDS }
    return candidates.filter { candidate ->
        val searchable = "${candidate.workspaceDisplayTitle()} ${candidate.name}".normalizeArtifactSearchText()
        queryWords.isNotEmpty() && queryWords.all { word -> word in searchable }
    }
}

/**
 * Turns the chosen sources into sorted zip entry names, recursing into folders, and records every
 * path it leaves out instead of failing; if the root can't be canonicalised, every source is
 * reported as skipped.
 */
fun collectWorkspaceZipEntries(
    workspaceRoot: File,
    sources: List<File>,
): WorkspaceZipPlan {
    val canonicalRoot = runCatching { workspaceRoot.canonicalFile }.getOrNull()
        ?: return WorkspaceZipPlan(entries = emptyList(), skippedPaths = sources.map { it.name })
    val entries = mutableListOf<WorkspaceZipEntry>()
    val excluded = mutableListOf<String>()

    // requestedPathSegment is the entry name built so far, such as "reports/drafts".
    fun collect(source: File, requestedPathSegment: String) {
        // Checked before canonicalising, since resolving a link would hide that it was one.
        if (Files.isSymbolicLink(source.toPath())) {
            excluded += requestedPathSegment
            return
        }
        val canonical = runCatching { source.canonicalFile }.getOrNull()
        // Comparing canonical forms means "." or ".." segments can't reach outside the root, and
        // the root itself is never an entry.
        if (canonical == null || canonical == canonicalRoot || !canonical.isWithinDirectory(canonicalRoot)) {
            excluded += requestedPathSegment
            return
        }
        when {
            canonical.isDirectory -> {
                // The folder's own entry is added before its children, so empty folders still
                // appear in the archive.
                entries += WorkspaceZipEntry(
                    source = canonical,
                    entryName = "$requestedPathSegment/",
                    isDirectory = true,
                )
                // listFiles returns null when the folder can't be read; its entry stays, but its
                // path is also reported as skipped.
                val children = canonical.listFiles()
                    ?: run {
                        excluded += requestedPathSegment
                        return
                    }
                children
                    .sortedWith(compareBy({ it.name.lowercase(Locale.US) }, { it.name }))
                    .forEach { child ->
                        val childSegment = child.name.safeZipPathSegment()
                            ?: run {
                                excluded += "$requestedPathSegment/${child.name}"
                                return@forEach
                            }
                        collect(child, "$requestedPathSegment/$childSegment")
                    }
            }
            // The entry name uses the sanitized segment, while the bytes come from the canonical
            // file.
            canonical.isFile -> entries += WorkspaceZipEntry(canonical, requestedPathSegment, isDirectory = false)
            else -> excluded += requestedPathSegment
        }
    }

    sources
        .sortedWith(compareBy({ it.name.lowercase(Locale.US) }, { it.name }))
        .forEach { source ->
            val segment = source.name.safeZipPathSegment()
                ?: run {
                    excluded += source.name
                    return@forEach
                }
            collect(source, segment)
        }

    // Final order is by entry name, case-insensitive, so "reports/" sorts before "reports/a.md";
    // repeated skipped paths are listed once.
    return WorkspaceZipPlan(
        entries = entries.sortedWith(compareBy({ it.entryName.lowercase(Locale.US) }, { it.entryName })),
        skippedPaths = excluded.distinct(),
    )
}

/**
 * Writes entries in list order into a new zip, replacing any existing targetFile; use closes the
 * stream on every path. A repeated name throws IllegalArgumentException from require, not
 * IOException; repeats can arise when two raw names clean to the same segment, as "a:b" and "a*b"
 * both give "a_b".
 */
@Throws(IOException::class)
fun writeWorkspaceZip(
    targetFile: File,
    entries: List<WorkspaceZipEntry>,
) {
    targetFile.parentFile?.mkdirs()
    val seen = mutableSetOf<String>()
    ZipOutputStream(BufferedOutputStream(FileOutputStream(targetFile))).use { output ->
        entries.forEach { entry ->
            require(seen.add(entry.entryName)) { "Duplicate zip entry name: ${entry.entryName}" }
            val zipEntry = ZipEntry(entry.entryName).apply {
                // Each entry carries the source file's modification time.
                time = entry.source.lastModified()
            }
            output.putNextEntry(zipEntry)
            // Directory entries ("name/") hold no data; only file entries copy bytes.
            if (!entry.isDirectory) {
                FileInputStream(entry.source).use { input -> input.copyTo(output) }
            }
            output.closeEntry()
        }
    }
}

/**
 * Folders keep their full name; files lose the last extension and underscores become spaces.
 */
private fun File.workspaceDisplayTitle(): String {
    if (isDirectory) return name
    return name.substringBeforeLast('.', name).replace('_', ' ').trim().ifBlank { name }
}

/**
 * The root gets a trailing separator before the string prefix test, so "/data/artifacts2/x" is not
 * taken as inside "/data/artifacts"; callers pass canonical files.
 */
private fun File.isWithinDirectory(root: File): Boolean {
    val rootPath = root.path.trimEnd(File.separatorChar) + File.separator
    return path.startsWith(rootPath)
}

/**
 * Example: "a:b" becomes "a_b" and a backslash becomes "_", while ".", ".." or a blank name
 * returns null, so no entry can name a parent folder.
 */
private fun String.safeZipPathSegment(): String? {
    val cleaned = replace('\\', '_')
        .replace(Regex("[/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
    return cleaned.takeIf { it.isNotBlank() && it != "." && it != ".." }
}

/**
 * Decided by extension only; ".markdown" maps to text/markdown and anything unrecognised to
 * text/plain.
 */
internal fun String.inferArtifactMimeType(): String {
    val lower = lowercase(Locale.US)
    return when {
        lower.endsWith(".zip") -> "application/zip"
        lower.endsWith(".txt") -> "text/plain"
        lower.endsWith(".md") || lower.endsWith(".markdown") -> "text/markdown"
        else -> "text/plain"
    }
}

/**
 * Example: "Q1_Report.md" becomes "q1 report md", since runs of other characters and underscores
 * collapse to single spaces.
 */
internal fun String.normalizeArtifactSearchText(): String {
    return lowercase(Locale.US)
        .replace(Regex("[^\\p{L}\\p{N}_]+"), " ")
        .replace('_', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()
}

/**
 * Zip files show up to 30 entry names; any other file is read whole as text and cut to limit
 * characters.
 */
internal fun File.previewMarkdown(limit: Int): String {
    val lower = name.lowercase(Locale.US)
    return if (lower.endsWith(".zip")) {
        val entries = zipEntryNames().take(30).joinToString("\n") { "- $it" }
        "# Zip Archive\n\nEntries:\n${entries.ifBlank { "No entries are visible." }}"
    } else {
        readText().trimForArtifactContext(limit)
    }
}

/**
 * Reads entry headers in order; any failure, including a corrupt archive, yields an empty list
 * even if some names were already read.
 */
private fun File.zipEntryNames(): List<String> {
    return runCatching {
        ZipInputStream(BufferedInputStream(FileInputStream(this))).use { input ->
            buildList {
                while (true) {
                    val entry = input.nextEntry ?: break
                    add(entry.name)
                    input.closeEntry()
                }
            }
        }
    }.getOrDefault(emptyList())
}

/**
 * The result can exceed limit by the length of the truncation marker.
 */
private fun String.trimForArtifactContext(limit: Int): String {
    val trimmed = trim()
    if (trimmed.length <= limit) return trimmed
    return trimmed.take(limit) + "\n...[truncated]"
}
