/*
 * Grades local tool risk in four levels; declaration order makes Low compare below Critical.
 */
package ai.dalravex.companion.runtime.local

enum class LocalToolRisk {
    Low,
    Medium,
    High,
    Critical,
}
