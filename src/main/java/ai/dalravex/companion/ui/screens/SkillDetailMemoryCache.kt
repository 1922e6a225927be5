/*
 * Keeps skill details in a process-wide map keyed by id. put replaces any entry with the same id,
 * and get returns null on a miss.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillDetail

object SkillDetailMemoryCache {
    private val details = linkedMapOf<String, SkillDetail>()

    fun get(id: String): SkillDetail? = details[id]

    fun put(detail: SkillDetail) {
        details[detail.id] = detail
    }

    fun remove(id: String) {
        details.remove(id)
    }
}
