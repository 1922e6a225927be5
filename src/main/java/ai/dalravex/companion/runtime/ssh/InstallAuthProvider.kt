/*
 * Lists the providers for install authentication, each carrying display text, a choice key, an
 * optional environment variable name and a default model id.
 */
package ai.dalravex.companion.runtime.ssh

enum class InstallAuthProvider(
    val label: String,
    val authChoice: String,
    val envVar: String?,
    val defaultModel: String,
) {
    OpenAi(
        label = "OpenAI",
        authChoice = "openai-api-key",
        envVar = "OPENAI_API_KEY",
        defaultModel = "openai/gpt-5.5",
    ),
    Anthropic(
        label = "Anthropic",
        authChoice = "anthropic-api-key",
        envVar = "ANTHROPIC_API_KEY",
        defaultModel = "anthropic/claude-sonnet-4-6",
    ),
    DeepSeek(
        label = "DeepSeek",
        authChoice = "deepseek-api-key",
        envVar = "DEEPSEEK_API_KEY",
        defaultModel = "deepseek/deepseek-v4-flash",
    ),
    /**
     * Skip has a null environment variable and an empty default model, so code reading those
     * fields must handle both cases.
     */
    Skip(
        label = "Skip",
        authChoice = "skip",
        envVar = null,
        defaultModel = "",
    ),
}
