/*
 * Carries optional reasoning effort and verbosity strings, both null unless set.
 */
package ai.dalravex.companion.runtime.local

internal data class OpenAiRequestTuning(
    val reasoningEffort: String? = null,
    val verbosity: String? = null,
)
