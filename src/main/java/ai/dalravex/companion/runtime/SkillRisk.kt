/*
 * Three risk levels; enum compareTo orders them Low, Medium, High.
 */
package ai.dalravex.companion.runtime

enum class SkillRisk {
    Low,
    Medium,
    High,
}
