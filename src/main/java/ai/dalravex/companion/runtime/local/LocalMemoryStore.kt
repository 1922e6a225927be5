/*
 * Keeps user memories as one JSON array string in private SharedPreferences, parsing the whole
 * list on every read and rewriting it on every write. writeVisible and saveResourceMemory clean
 * the text, infer kind, tags and importance, and pass the entry to save, which removes duplicates
 * and keeps the 300 newest. search, get and promptContext all rank entries through recallEntries,
 * which scores each entry by query-word overlap, importance, confidence, recency and access count.
 * save, delete and listVisibleEntries hold one shared lock, while the recall paths read without
 * it. Every public method returns ready-to-show text or markdown, never raw entries, except the
 * listing.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * A null array gives an empty list, and each element is read with optString, trimmed and dropped
 * if blank, so the result never holds blank tags.
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until this@toStringList.length()) {
            this@toStringList.optString(index)
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let(::add)
        }
    }
}

/**
 * Every run of whitespace, newlines included, becomes one space, so saved memory text is always a
 * single line.
 */
private fun String.cleanMemoryText(): String =
    trim().replace(Regex("\\s+"), " ").take(10_000)

/**
 * For example, a 200-character string with the default limit becomes its first 180 characters plus
 * "...", 183 in all.
 */
private fun String.compactForMemoryLine(limit: Int = 180): String =
    trim().replace(Regex("\\s+"), " ").let { value ->
        if (value.length <= limit) {
            value
        } else {
            "${value.take(limit)}..."
        }
    }

class LocalMemoryStore(
    context: Context,
) {
    /**
     * The whole memory list lives under KEY_ENTRIES in this one preferences file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("local_memory_store", Context.MODE_PRIVATE)
    /**
     * Guards the read-modify-write in save and delete so two writers cannot each rewrite the list
     * from a stale copy.
     */
    private val lock = Any()

    /**
     * Returns a status message rather than the entry, and gives every note a fixed confidence of
     * 0.72.
     */
    fun writeVisible(text: String, sourceToolId: String): String {
        val clean = text.cleanMemoryText()
        if (clean.isBlank()) return "No memory was saved because the visible text was empty."
        // If an existing note has the same first 240 characters, save replaces it instead of
        // adding a second copy.
        val entry = save(
            LocalMemoryEntry(
                id = newId(),
                kind = inferKind(clean),
                text = clean.take(MAX_MEMORY_TEXT),
                tags = inferTags(clean),
                sourceToolId = sourceToolId,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                importance = inferImportance(clean),
                confidence = 0.72,
            ),
        )
        return "Saved local memory `${entry.id}` (${entry.kind})."
    }

    /**
     * A resource is kept when either the URL or the content is non-blank, with fixed importance
     * 0.68 and confidence 0.70.
     */
    fun saveResourceMemory(title: String, url: String?, content: String, sourceToolId: String): String {
        val cleanUrl = url?.trim().orEmpty()
        val cleanContent = content.cleanMemoryText()
        if (cleanUrl.isBlank() && cleanContent.isBlank()) {
            return "No resource memory was saved because the resource was empty."
        }
        val entry = save(
            LocalMemoryEntry(
                id = newId(),
                kind = KIND_RESOURCE,
                text = cleanContent.take(MAX_MEMORY_TEXT),
                tags = listOf("resource", "share", "web").filter { it.isNotBlank() },
                sourceToolId = sourceToolId,
                sourceTitle = title.trim().take(160).ifBlank { cleanUrl.take(120) },
                sourceUrl = cleanUrl.ifBlank { null },
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                importance = 0.68,
                confidence = 0.70,
            ),
        )
        return "Saved resource memory `${entry.id}`${entry.sourceTitle?.let { ": $it" }.orEmpty()}."
    }

    /**
     * Lists one line per match in ranked order, with the text cut to 180 characters.
     */
    fun search(query: String, limit: Int = 12): String {
        val entries = recallEntries(query, limit)
        if (entries.isEmpty()) return "No matching local memory."
        return entries.joinToString("\n") { entry ->
            "- `${entry.id}` ${entry.kind}: ${entry.text.compactForMemoryLine()}"
        }
    }

    /**
     * If the query contains an id such as mem_0a1b2c3d, only exact id lookup is tried, and a miss
     * returns the not-found message without falling back to scoring.
     */
    fun get(query: String): String {
        val id = MEMORY_ID_REGEX.find(query)?.value
        val entry = if (id != null) {
            entries().firstOrNull { it.id == id }
        } else {
            recallEntries(query, 1).firstOrNull()
        }
        return entry?.let(::toMarkdownBlock) ?: "No matching local memory."
    }

    /**
     * Gives an empty string when nothing matches, unlike search and get, which return a message.
     */
    fun promptContext(query: String, limit: Int = 6): String {
        return recall(query, limit = limit).markdown
    }

    /**
     * Entries whose stored userVisible flag is false stay in storage but are left out here.
     */
    fun listVisibleEntries(): List<LocalMemoryItem> = synchronized(lock) {
        entries()
            .filter { it.userVisible }
            .map { entry -> entry.toItem() }
    }

    /**
     * Returns false and skips the rewrite when no entry had that id; every entry sharing the id is
     * removed.
     */
    fun delete(id: String): Boolean = synchronized(lock) {
        val all = entries()
        val remaining = all.filterNot { it.id == id }
        if (remaining.size == all.size) return@synchronized false
        saveEntries(remaining)
        true
    }

    /**
     * Each match becomes two lines: a header with the title (or compacted text) and any URL, then
     * an indented body cut to 260 characters.
     */
    private fun recall(query: String, limit: Int): LocalMemoryRecall {
        val entries = recallEntries(query, limit)
        val markdown = if (entries.isEmpty()) {
            ""
        } else {
            buildString {
                appendLine("Relevant local memory:")
                entries.forEach { entry ->
                    append("- `").append(entry.id).append("` ")
                    append(entry.kind).append(": ")
                    append(displayTitle(entry).ifBlank { entry.text.compactForMemoryLine() })
                    entry.sourceUrl?.let { append(" (").append(it).append(")") }
                    appendLine()
                    append("  ").append(entry.text.compactForMemoryLine(limit = 260)).appendLine()
                }
            }.trim()
        }
        return LocalMemoryRecall(query = query, entries = entries, markdown = markdown)
    }

    /**
     * An empty token set lets every entry through. Results are ordered by score, then newest
     * updatedAt, and a limit below 1 still returns the best match.
     */
    private fun recallEntries(query: String, limit: Int): List<LocalMemoryEntry> {
        // An empty token set means every entry passes, and score then uses a flat overlap of 0.2,
        // so the order comes from importance, confidence, recency and access count alone.
        val tokens = tokenize(query)
        val now = System.currentTimeMillis()
        return entries()
            .map { entry -> entry to score(entry, tokens, now) }
            .filter { (entry, score) ->
                tokens.isEmpty() || score > 0.05 || query.contains(entry.id, ignoreCase = true)
            }
            .sortedWith(compareByDescending<Pair<LocalMemoryEntry, Double>> { it.second }
                .thenByDescending { it.first.updatedAt })
            .take(limit.coerceAtLeast(1))
            .map { it.first }
    }

    /**
     * The 240-character comparison matches whole text for short notes: a new note "abc" replaces
     * an entry whose text is exactly "abc" but not one whose text is "abcdef". Because the new
     * entry's updatedAt is the current time, sorting newest-first before the 300 cut keeps it.
     */
    private fun save(entry: LocalMemoryEntry): LocalMemoryEntry = synchronized(lock) {
        // Drop older entries with the same source URL or the same leading text.
        val filtered = entries().filterNot { existing ->
            (entry.sourceUrl != null && existing.sourceUrl == entry.sourceUrl) ||
                existing.text.take(240) == entry.text.take(240)
        }
        saveEntries((filtered + entry).sortedByDescending { it.updatedAt }.take(MAX_ENTRIES))
        entry
    }

    /**
     * Unparsable JSON yields an empty list, and the next save then rewrites storage holding only
     * the new entry.
     */
    private fun entries(): List<LocalMemoryEntry> {
        val raw = prefs.getString(KEY_ENTRIES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements and, below, objects with blank text are skipped, not
                    // read as empty entries.
                    val item = array.optJSONObject(index) ?: continue
                    val text = item.optString("text").trim()
                    if (text.isBlank()) continue
                    add(
                        LocalMemoryEntry(
                            id = item.optString("id").ifBlank { "mem_$index" },
                            kind = item.optString("kind").ifBlank { KIND_SEMANTIC },
                            text = text,
                            space = item.optString("space").ifBlank { "Personal" },
                            tags = item.optJSONArray("tags").toStringList(),
                            sourceToolId = item.optString("sourceToolId").ifBlank { null },
                            sourceTitle = item.optString("sourceTitle").ifBlank { null },
                            sourceUrl = item.optString("sourceUrl").ifBlank { null },
                            createdAt = item.optLong("createdAt", 0L),
                            updatedAt = item.optLong("updatedAt", 0L),
                            importance = item.optDouble("importance", 0.5),
                            confidence = item.optDouble("confidence", 0.6),
                            accessCount = item.optInt("accessCount", 0),
                            lastAccessedAt = item.optLong("lastAccessedAt", 0L).takeIf { it > 0L },
                            userVisible = item.optBoolean("userVisible", true),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Null fields are written as empty strings and a null lastAccessedAt as 0, which entries()
     * reads back as null, so a save followed by a load keeps them unchanged.
     */
    private fun saveEntries(entries: List<LocalMemoryEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("kind", entry.kind)
                    .put("text", entry.text)
                    .put("space", entry.space)
                    .put("tags", JSONArray(entry.tags))
                    .put("sourceToolId", entry.sourceToolId.orEmpty())
                    .put("sourceTitle", entry.sourceTitle.orEmpty())
                    .put("sourceUrl", entry.sourceUrl.orEmpty())
                    .put("createdAt", entry.createdAt)
                    .put("updatedAt", entry.updatedAt)
                    .put("importance", entry.importance)
                    .put("confidence", entry.confidence)
                    .put("accessCount", entry.accessCount)
                    .put("lastAccessedAt", entry.lastAccessedAt ?: 0L)
                    .put("userVisible", entry.userVisible),
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following entries() call already sees the new list.
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    /**
     * Example: query tokens {dark, mode}, entry containing only "dark", importance 0.62,
     * confidence 0.72, updated now and never accessed gives 0.5×2.6 + 0.496 + 0.288 + 0.25 =
     * 2.334.
     */
    private fun score(entry: LocalMemoryEntry, queryTokens: Set<String>, now: Long): Double {
        val haystackTokens = tokenize(buildString {
            append(entry.text).append(' ')
            append(entry.sourceTitle.orEmpty()).append(' ')
            append(entry.sourceUrl.orEmpty()).append(' ')
            append(entry.tags.joinToString(" "))
        })
        val overlap = if (queryTokens.isEmpty()) {
            0.2
        } else {
            val hits = queryTokens.count { it in haystackTokens }
            hits.toDouble() / maxOf(1, queryTokens.size)
        }
        // An entry that shares no word with the query scores 0, so recall leaves it out.
        if (overlap == 0.0) return 0.0
        // 86,400,000 ms is one day, and an updatedAt in the future is clamped to age 0.
        val ageDays = ((now - entry.updatedAt).coerceAtLeast(0L)).toDouble() / 86_400_000.0
        // Recency halves at 30 days old: 1/(1+30/30) = 0.5, adding 0.125 instead of 0.25.
        val recency = 1.0 / (1.0 + (ageDays / 30.0))
        // Overlap carries the most weight, and accessCount is capped at 8, so it adds at most
        // 0.24.
        return (overlap * 2.6) +
            (entry.importance * 0.8) +
            (entry.confidence * 0.4) +
            (recency * 0.25) +
            (entry.accessCount.coerceAtMost(8) * 0.03)
    }

    /**
     * The heading falls back to the id when there is no title, and the tags and url lines appear
     * only when present.
     */
    private fun toMarkdownBlock(entry: LocalMemoryEntry): String {
        return buildString {
            appendLine("# ${displayTitle(entry).ifBlank { entry.id }}")
            appendLine()
            appendLine("- id: `${entry.id}`")
            appendLine("- kind: ${entry.kind}")
            appendLine("- space: ${entry.space}")
            if (entry.tags.isNotEmpty()) appendLine("- tags: ${entry.tags.joinToString(", ")}")
            entry.sourceUrl?.let { appendLine("- url: $it") }
            appendLine()
            appendLine(entry.text)
        }.trim()
    }

    /**
     * Text saved through this class has no line breaks, so the first line is the whole text, cut
     * to 80 characters.
     */
    private fun displayTitle(entry: LocalMemoryEntry): String {
        return entry.sourceTitle?.takeIf { it.isNotBlank() }
            ?: entry.text.lineSequence().firstOrNull()?.take(80).orEmpty()
    }

    private fun LocalMemoryEntry.toItem(): LocalMemoryItem = LocalMemoryItem(
        id = id,
        kind = kind,
        text = text,
        space = space,
        tags = tags,
        sourceTitle = sourceTitle,
        sourceUrl = sourceUrl,
        updatedAt = updatedAt,
        importance = importance,
        confidence = confidence,
    )

    /**
     * Eight characters of a random UUID are lowercase hex, so the id matches MEMORY_ID_REGEX and
     * get can find it.
     */
    private fun newId(): String = "mem_${UUID.randomUUID().toString().take(8)}"

    private fun inferKind(text: String): String {
        val lower = text.lowercase()
        return when {
            "prefer" in lower || "preference" in lower || "我喜欢" in text || "偏好" in text -> KIND_PREFERENCE
            "steps" in lower || "workflow" in lower || "how to" in lower || "流程" in text -> KIND_PROCEDURAL
            "http://" in lower || "https://" in lower -> KIND_RESOURCE
            else -> KIND_SEMANTIC
        }
    }

    private fun inferImportance(text: String): Double {
        val lower = text.lowercase()
        return when {
            "important" in lower || "remember" in lower || "以后" in text || "记住" in text -> 0.82
            "preference" in lower || "prefer" in lower || "偏好" in text -> 0.78
            else -> 0.62
        }
    }

    /**
     * Each tag comes from a substring test on the cleaned text, added in the order web, skill,
     * setup, preference.
     */
    private fun inferTags(text: String): List<String> {
        val lower = text.lowercase()
        return buildList {
            if ("http://" in lower || "https://" in lower) add("web")
            if ("skill" in lower) add("skill")
            if ("setup" in lower || "install" in lower) add("setup")
            if ("prefer" in lower || "偏好" in text) add("preference")
        }.take(6)
    }

    /**
     * Splits on anything other than ASCII lowercase letters, digits, underscore and the CJK
     * ideograph range, then drops pieces shorter than 2 characters and keeps the first 80 before
     * removing duplicates. Example: "Dark-mode UI, a café" gives {dark, mode, ui, caf}.
     */
    private fun tokenize(text: String): Set<String> {
        return text.lowercase()
            .split(Regex("[^a-z0-9_\\u4e00-\\u9fff]+"))
            .filter { it.length >= 2 }
            .take(80)
            .toSet()
    }

    /**
     * Only markdown is read by promptContext; query and entries ride along with it.
     */
    private data class LocalMemoryRecall(
        val query: String,
        val entries: List<LocalMemoryEntry>,
        val markdown: String,
    )

    /**
     * Stored form of a memory; the defaults for space, importance and confidence match the
     * fallbacks entries() uses when those fields are missing.
     */
    internal data class LocalMemoryEntry(
        val id: String,
        val kind: String,
        val text: String,
        val space: String = "Personal",
        val tags: List<String> = emptyList(),
        val sourceToolId: String? = null,
        val sourceTitle: String? = null,
        val sourceUrl: String? = null,
        val createdAt: Long,
        val updatedAt: Long,
        val importance: Double = 0.5,
        val confidence: Double = 0.6,
        val accessCount: Int = 0,
        val lastAccessedAt: Long? = null,
        val userVisible: Boolean = true,
    )

    private companion object {
        const val KEY_ENTRIES = "entries"
        const val KIND_SEMANTIC = "semantic"
        const val KIND_RESOURCE = "resource"
        const val KIND_PREFERENCE = "preference"
        const val KIND_PROCEDURAL = "procedural"
        /**
         * save trims the stored list to this many entries, newest by updatedAt first.
         */
        const val MAX_ENTRIES = 300
        const val MAX_MEMORY_TEXT = 10_000
        val MEMORY_ID_REGEX = Regex("mem_[a-f0-9]{8}")
    }
}
