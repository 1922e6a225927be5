package ai.dalravex.companion.runtime.local

/**
 * Both settings are optional and default to null.
 */
private data class OpenAiRequestTuning(
    val reasoningEffort: String? = null,
    val verbosity: String? = null,
)
