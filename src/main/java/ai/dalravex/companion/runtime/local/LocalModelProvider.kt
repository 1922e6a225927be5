/*
 * Lists the model providers the app can call, each with a display label and a default model. Three
 * of them take their defaults from the matching install-time provider, and fromInstallProvider
 * maps install choices back to this enum.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.ssh.InstallAuthProvider

enum class LocalModelProvider(
    val label: String,
    val defaultModel: String,
) {
    /**
     * Its default model is set here rather than taken from InstallAuthProvider.
     */
    DalraVexBeta(
        label = "DalraVex Beta",
        defaultModel = "gpt-5.5",
    ),
    OpenAi(
        label = "OpenAI",
        defaultModel = InstallAuthProvider.OpenAi.defaultModel,
    ),
    Anthropic(
        label = "Anthropic",
        defaultModel = InstallAuthProvider.Anthropic.defaultModel,
    ),
    DeepSeek(
        label = "DeepSeek",
        defaultModel = InstallAuthProvider.DeepSeek.defaultModel,
    ),
    ;

    companion object {
        /**
         * The when is exhaustive, so adding an InstallAuthProvider constant stops compilation
         * until it is mapped here.
         */
        fun fromInstallProvider(provider: InstallAuthProvider): LocalModelProvider =
            when (provider) {
                InstallAuthProvider.OpenAi -> OpenAi
                InstallAuthProvider.Anthropic -> Anthropic
                InstallAuthProvider.DeepSeek -> DeepSeek
                // Skip has no provider of its own, so it falls back to OpenAi; no install provider
                // maps to DalraVexBeta.
                InstallAuthProvider.Skip -> OpenAi
            }
    }
}
