/*
 * Bundles one provider's model, key, endpoint URL and status text. isCallable is false when the
 * key, model or URL is blank.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalModelConfig(
    val provider: LocalModelProvider,
    val providerLabel: String,
    val model: String,
    val apiKey: String,
    val chatCompletionsUrl: String,
    val statusText: String,
) {
    val isCallable: Boolean
        get() = apiKey.isNotBlank() && model.isNotBlank() && chatCompletionsUrl.isNotBlank()
}
