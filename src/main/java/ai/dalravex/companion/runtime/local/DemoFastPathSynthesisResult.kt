/*
 * Pairs generated fast-path markdown with the diagnostic describing how generation went.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoFastPathSynthesisResult(
    val markdown: String,
    val diagnostic: DemoFastPathDiagnostic,
)
