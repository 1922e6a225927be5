/*
 * Three confidence levels for a local UI action, declared TrustedTransport first and Uncertain
 * last.
 */
package ai.dalravex.companion.runtime.local

enum class LocalUiActionConfidence {
    TrustedTransport,
    ResolvedTarget,
    Uncertain,
}
