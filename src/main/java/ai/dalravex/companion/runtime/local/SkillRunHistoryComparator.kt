/*
 * Sorts skill run summaries by startedAt in descending order, comparing a missing start time as 0.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary

import kotlin.comparisons.compareValues

class SkillRunHistoryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as SkillRunSummary).startedAt ?: 0L, (a as SkillRunSummary).startedAt ?: 0L)
}
