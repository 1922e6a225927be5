/*
 * Orders skill runs newest first by startedAt; runs without a startedAt count as 0 and sort last.
 */
package ai.dalravex.companion.runtime

private class SkillRunStartedComparator : Comparator<SkillRunSummary> {
    override fun compare(left: SkillRunSummary, right: SkillRunSummary): Int {
        return compareValues(right.startedAt ?: 0L, left.startedAt ?: 0L)
    }
}
