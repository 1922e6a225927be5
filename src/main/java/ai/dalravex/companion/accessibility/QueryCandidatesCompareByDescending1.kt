package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * Orders node and score pairs by score, highest first, and never reads the node.
 */
class QueryCandidatesCompareByDescending1<S : Comparable<S>> : Comparator<Pair<CompactUiNode, S>> {
    override fun compare(a: Pair<CompactUiNode, S>, b: Pair<CompactUiNode, S>): Int {
        // Passing b before a makes the order descending: a score of 9 sorts ahead of 3.
        return compareValues(b.second, a.second)
    }
}
