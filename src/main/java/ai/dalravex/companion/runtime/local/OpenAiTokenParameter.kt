/*
 * Pairs each token-limit option with its request field name, such as max_tokens.
 */
package ai.dalravex.companion.runtime.local

internal enum class OpenAiTokenParameter(val apiName: String) {
    MaxTokens("max_tokens"),
    MaxCompletionTokens("max_completion_tokens");

    /**
     * Calling this twice returns the original value, since there are only two options.
     */
    fun alternate(): OpenAiTokenParameter = when (this) {
        MaxTokens -> MaxCompletionTokens
        MaxCompletionTokens -> MaxTokens
    }
}
