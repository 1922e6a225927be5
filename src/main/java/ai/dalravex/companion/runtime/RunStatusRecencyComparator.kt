/*
 * Orders runs newest first, by updatedAt, then startedAt, then 0. A run updated at 500 sorts
 * before one started at 300, and runs with neither time sort last.
 */
package ai.dalravex.companion.runtime

internal class RunStatusRecencyComparator : Comparator<RunStatusResult> {
    override fun compare(left: RunStatusResult, right: RunStatusResult): Int {
        return compareValues(right.updatedAt ?: right.startedAt ?: 0L, left.updatedAt ?: left.startedAt ?: 0L)
    }
}
