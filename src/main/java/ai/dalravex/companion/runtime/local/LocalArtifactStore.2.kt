package ai.dalravex.companion.runtime.local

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
    val exactName = query.trim().trimEnd(*charArrayOf()).substringAfterLast('/').substringAfterLast('\\')
    val normalizedExactName = exactName.normalizeArtifactSearchText()
    val exactMatches = candidates.filter { candidate ->
        candidate.name.equals(query.trim(), ignoreCase = true) ||
            candidate.name.equals(exactName, ignoreCase = true) ||
            candidate.workspaceDisplayTitle().normalizeArtifactSearchText() == normalizedQuery ||
            candidate.workspaceDisplayTitle().normalizeArtifactSearchText() == normalizedExactName
    }
    if (exactMatches.isNotEmpty()) return exactMatches

    val substringMatches = candidates.filter { candidate ->
        val searchable = "${candidate.workspaceDisplayTitle()} ${candidate.name}".normalizeArtifactSearchText()
        normalizedQuery in searchable || (normalizedExactName.isNotBlank() && normalizedExactName in searchable)
    }
    if (substringMatches.isNotEmpty()) return substringMatches

    val queryWords = normalizedQuery.split(*charArrayOf())
        .filter { word -> word.length > 1 && word !in WORKSPACE_ARCHIVE_QUERY_WORDS }
    return candidates.filter { candidate ->
        val searchable = "${candidate.workspaceDisplayTitle()} ${candidate.name}".normalizeArtifactSearchText()
        queryWords.isNotEmpty() && queryWords.all { word -> word in searchable }
    }
}

fun collectWorkspaceZipEntries(
    workspaceRoot: File,
    sources: List<File>,
): WorkspaceZipPlan {
    val canonicalRoot = runCatching { workspaceRoot.canonicalFile }.getOrNull()
        ?: return WorkspaceZipPlan(entries = emptyList(), excludedPaths = sources.map { it.name })
    val entries = mutableListOf<WorkspaceZipEntry>()
    val excluded = mutableListOf<String>()

    fun collect(source: File, requestedPathSegment: String) {
        if (Files.isSymbolicLink(source.toPath())) {
            excluded += requestedPathSegment
            return
        }
        val canonical = runCatching { source.canonicalFile }.getOrNull()
        if (canonical == null || canonical == canonicalRoot || !canonical.isWithinDirectory(canonicalRoot)) {
            excluded += requestedPathSegment
            return
        }
        when {
            canonical.isDirectory -> {
                entries += WorkspaceZipEntry(
                    source = canonical,
                    entryName = "$requestedPathSegment/",
                    isDirectory = true,
                )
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

    return WorkspaceZipPlan(
        entries = entries.sortedWith(compareBy({ it.entryName.lowercase(Locale.US) }, { it.entryName })),
        excludedPaths = excluded.distinct(),
    )
}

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
                time = entry.source.lastModified()
            }
            output.putNextEntry(zipEntry)
            if (!entry.isDirectory) {
                FileInputStream(entry.source).use { input -> input.copyTo(output) }
            }
            output.closeEntry()
        }
    }
}

private fun File.workspaceDisplayTitle(): String {
    if (isDirectory) return name
    return name.substringBeforeLast('.', name).replace('_', ' ').trim().ifBlank { name }
}

private fun File.isWithinDirectory(root: File): Boolean {
    val rootPath = root.path.trimEnd(File.separatorChar) + File.separator
    return path.startsWith(rootPath)
}

private fun String.safeZipPathSegment(): String? {
    val cleaned = replace('\\', '_')
        .replace(Regex(""), "_")
        .trim()
    return cleaned.takeIf { it.isNotBlank() && it != "." && it != ".." }
}

internal fun String.inferArtifactMimeType(): String {
    val lower = lowercase(Locale.US)
    return when {
        lower.endsWith(".zip") -> "application/zip"
        lower.endsWith(".txt") -> "text/plain"
        lower.endsWith("") || lower.endsWith(".markdown") -> "text/markdown"
        else -> "text/plain"
    }
}

internal fun String.normalizeArtifactSearchText(): String {
    return lowercase(Locale.US)
        .replace(Regex(""), " ")
        .replace('_', ' ')
        .replace(Regex(""), " ")
        .trim()
}

internal fun File.previewMarkdown(limit: Int): String {
    val lower = name.lowercase(Locale.US)
    return if (lower.endsWith(".zip")) {
        val entries = zipEntryNames().take(30).joinToString("\n") { "- $it" }
        "# Zip Archive\n\nEntries:\n${entries.ifBlank { "No entries are visible." }}"
    } else {
        readText().trimForArtifactContext(limit)
    }
}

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

private fun String.trimForArtifactContext(limit: Int): String {
    val trimmed = trim()
    if (trimmed.length <= limit) return trimmed
    return trimmed.take(limit) + "\n...[truncated]"
}
