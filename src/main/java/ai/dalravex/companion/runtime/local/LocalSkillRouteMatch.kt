/*
 * Bundles a SkillDetail with its match score and reason strings.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillDetail

data class LocalSkillRouteMatch(
    val detail: SkillDetail,
    val score: Int,
    val reasons: List<String>,
)
