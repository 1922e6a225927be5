/*
 * Declared High first, so enum ordering puts High before Medium, Low.
 */
package ai.dalravex.companion.runtime

enum class SkillRouteConfidence {
    High,
    Medium,
    Low,
}
