/*
 * Orders route suggestions by descending score, so a 9 comes before a 7.
 */
package ai.dalravex.companion.runtime

private class SkillRouteScoreComparator : Comparator<SkillRouteSuggestion> {
    override fun compare(left: SkillRouteSuggestion, right: SkillRouteSuggestion): Int {
        return compareValues(right.score, left.score)
    }
}
