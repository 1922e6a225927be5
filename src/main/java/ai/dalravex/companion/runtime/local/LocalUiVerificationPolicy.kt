/*
 * Declares three local UI verification policies: None, GoalBoundary and EffectAtCompletion.
 */
package ai.dalravex.companion.runtime.local

enum class LocalUiVerificationPolicy {
    None,
    GoalBoundary,
    EffectAtCompletion,
}
