/*
 * Collects install settings as one immutable value, with a default for every field.
 */
package ai.dalravex.companion.runtime.ssh

data class DalraVexInstallConfig(
    val repoUrl: String = "https://git.example/sample-org/sample-repo.git",
    val repoBranch: String = "main",
    val installDir: String = "\$HOME/DalraVex",
    val proxyUrl: String = "",
    val provider: InstallAuthProvider = InstallAuthProvider.OpenAi,
    val apiKey: String = "",
    val modelId: String = InstallAuthProvider.OpenAi.defaultModel,
    val telegramBotToken: String = "",
    val telegramUserId: String = "",
    val companionPort: Int = 8765,
    val gatewayPort: Int = 18789,
    val installOcr: Boolean = false,
    val allowPlayTermux: Boolean = false,
    val startRuntime: Boolean = true,
)
