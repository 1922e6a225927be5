/*
 * Declared from Low to Critical, so enum comparisons follow that order.
 */
package ai.dalravex.companion.runtime

enum class RuntimeCapabilityRisk {
    Low,
    Medium,
    High,
    Critical,
}
