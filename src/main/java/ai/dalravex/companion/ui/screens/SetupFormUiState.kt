/*
 * Holds the setup form's values as one immutable snapshot, with defaults for a local SSH
 * connection, repository checkout, model credentials, Telegram and ports.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.LocalModelProvider
import ai.dalravex.companion.runtime.ssh.InstallAuthProvider

/**
 * Ports stay strings, so the type does not enforce numeric values. The escaped dollar keeps $HOME
 * as literal text rather than a Kotlin template. Both provider and model pairs start at OpenAi and
 * its default model.
 */
data class SetupFormUiState(
    val host: String = "127.0.0.1",
    val port: String = "8022",
    val username: String = "",
    val password: String = "",
    val sshPrivateKeyPem: String = "",
    val sshPublicKeyOpenSsh: String = "",
    val setupCallbackNonce: String = "",
    val lastSshSuccessSignature: String = "",
    val repoUrl: String = "https://git.example/example-org/example-app.git",
    val repoBranch: String = "main",
    val installDir: String = "\$HOME/DalraVex",
    val proxyUrl: String = "",
    val appModelProvider: LocalModelProvider = LocalModelProvider.OpenAi,
    val appApiKey: String = "",
    val appApiKeys: Map<LocalModelProvider, String> = emptyMap(),
    val appModelId: String = LocalModelProvider.OpenAi.defaultModel,
    val gatewayAccessToken: String = "",
    val gatewayAccessTokenExpiresAt: String = "",
    val provider: InstallAuthProvider = InstallAuthProvider.OpenAi,
    val apiKey: String = "",
    val modelId: String = InstallAuthProvider.OpenAi.defaultModel,
    val telegramBotToken: String = "",
    val telegramUserId: String = "",
    val companionPort: String = "8765",
    val gatewayPort: String = "18789",
    val installOcr: Boolean = false,
)
