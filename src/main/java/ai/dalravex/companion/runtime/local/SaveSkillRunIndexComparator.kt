/*
 * Sorts skill run summaries newest start first; a null startedAt is compared as 0, so it falls
 * after any positive time.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary

import kotlin.comparisons.compareValues

class SaveSkillRunIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as SkillRunSummary).startedAt ?: 0L, (a as SkillRunSummary).startedAt ?: 0L)
}
