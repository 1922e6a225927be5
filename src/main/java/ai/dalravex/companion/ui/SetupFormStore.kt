/*
 * Keeps the setup form in a private SharedPreferences file and rebuilds a SetupFormUiState from
 * it. load reads each field with a fallback default and decrypts secret fields through
 * SetupFormCrypto. save writes every field back in one editor batch. Both use one app API key
 * layout: an encrypted slot for each LocalModelProvider other than DalraVexBeta, named by
 * apiKeyPreferenceName. load fills those slots from the single appApiKey value only while no slot
 * exists and the migration flag is unset, and save always sets that flag.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.local.LocalModelProvider
import ai.dalravex.companion.runtime.ssh.InstallAuthProvider
import ai.dalravex.companion.ui.screens.SetupFormUiState
import android.content.Context
import android.content.SharedPreferences

internal class SetupFormStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE)
    private val crypto = SetupFormCrypto()

    fun load(): SetupFormUiState {
        // A missing or unrecognised stored name, such as "Foo", makes firstOrNull return null, so
        // the provider becomes OpenAi.
        val provider = prefs.getStringValue(
            key = "provider",
            defaultValue = InstallAuthProvider.OpenAi.name,
        ).let { name -> InstallAuthProvider.entries.firstOrNull { it.name == name } }
            ?: InstallAuthProvider.OpenAi
        val installApiKey = prefs.getEncryptedString("apiKey")
        val installModelId = prefs.getStringValue("modelId", InstallAuthProvider.OpenAi.defaultModel)
        val savedAppProvider = prefs.getString("appModelProvider", null)
        // A stored name that matches no LocalModelProvider is treated like no stored name, and the
        // app provider is derived from the install provider.
        val appProvider = if (savedAppProvider != null) {
            LocalModelProvider.entries.firstOrNull { it.name == savedAppProvider }
                ?: LocalModelProvider.fromInstallProvider(provider)
        } else {
            LocalModelProvider.fromInstallProvider(provider)
        }
        // DalraVexBeta never has a per-provider key slot, here or in save.
        val configuredAppProviders = LocalModelProvider.entries.filter { it != LocalModelProvider.DalraVexBeta }
        // Migration runs only when the flag is unset and no per-provider slot exists; save writes
        // both the flag and every slot, so migration stops after the first save.
        val needsApiKeyMigration = !prefs.getBoolean(APP_API_KEYS_MIGRATED, false) &&
            configuredAppProviders.none { provider -> prefs.contains(provider.apiKeyPreferenceName()) }
        val appApiKeys = if (needsApiKeyMigration) {
            // No per-provider keys stored yet: keep the current key as the selected
            // provider's key so switching away does not erase it.
            val currentKey = if (prefs.contains("appApiKey")) prefs.getEncryptedString("appApiKey") else installApiKey
            // DalraVexBeta gets no entry, so appApiKey below resolves to an empty string.
            if (appProvider == LocalModelProvider.DalraVexBeta) {
                emptyMap()
            } else {
                mapOf(appProvider to currentKey)
            }
        } else {
            // Every provider except DalraVexBeta gets an entry here, empty when its slot is
            // missing or its decrypt yields no value.
            configuredAppProviders.associateWith { prefs.getEncryptedString(it.apiKeyPreferenceName()) }
        }
        return SetupFormUiState(
            host = prefs.getStringValue("host", "127.0.0.1"),
            port = prefs.getStringValue("port", "8022"),
            username = prefs.getStringValue("username", ""),
            password = prefs.getEncryptedString("password"),
            sshPrivateKeyPem = prefs.getEncryptedString("sshPrivateKeyPem"),
            sshPublicKeyOpenSsh = prefs.getStringValue("sshPublicKeyOpenSsh", ""),
            setupCallbackNonce = prefs.getStringValue("setupCallbackNonce", ""),
            lastSshSuccessSignature = prefs.getStringValue("lastSshSuccessSignature", ""),
            repoUrl = prefs.getStringValue("repoUrl", "https://github.com/example-org/example-repo.git"),
            repoBranch = prefs.getStringValue("repoBranch", "main"),
            installDir = prefs.getStringValue("installDir", "\$HOME/DalraVex"),
            proxyUrl = prefs.getStringValue("proxyUrl", ""),
            appModelProvider = appProvider,
            appApiKey = appApiKeys[appProvider].orEmpty(),
            appApiKeys = appApiKeys,
            appModelId = if (prefs.contains("appModelId")) {
                // The stored appModelId wins when present; otherwise the install model id is used,
                // which on empty preferences is OpenAi's default model.
                prefs.getStringValue("appModelId", appProvider.defaultModel)
            } else installModelId,
            gatewayAccessToken = prefs.getEncryptedString("gatewayAccessToken"),
            gatewayAccessTokenExpiresAt = prefs.getStringValue("gatewayAccessTokenExpiresAt", ""),
            provider = provider,
            apiKey = installApiKey,
            modelId = installModelId,
            telegramBotToken = prefs.getEncryptedString("telegramBotToken"),
            telegramUserId = prefs.getStringValue("telegramUserId", ""),
            companionPort = prefs.getStringValue("companionPort", "8765"),
            gatewayPort = prefs.getStringValue("gatewayPort", "18789"),
            installOcr = prefs.getBoolean("installOcr", false),
        )
    }

    fun save(state: SetupFormUiState) {
        // Works on a copy so the caller's map is untouched, then puts the edited current key into
        // the selected provider's slot.
        val appApiKeys = state.appApiKeys.toMutableMap()
        // DalraVexBeta never gets a slot, but its current key is still written to the shared
        // appApiKey value.
        if (state.appModelProvider != LocalModelProvider.DalraVexBeta) {
            appApiKeys[state.appModelProvider] = state.appApiKey
        }
        // All puts go into one editor; apply updates the in-memory preferences at once and writes
        // to disk in the background.
        prefs.edit()
            .putString("host", state.host)
            .putString("port", state.port)
            .putString("username", state.username)
            .putEncryptedString("password", state.password)
            .putEncryptedString("sshPrivateKeyPem", state.sshPrivateKeyPem)
            .putString("sshPublicKeyOpenSsh", state.sshPublicKeyOpenSsh)
            .putString("setupCallbackNonce", state.setupCallbackNonce)
            .putString("lastSshSuccessSignature", state.lastSshSuccessSignature)
            .putString("repoUrl", state.repoUrl)
            .putString("repoBranch", state.repoBranch)
            .putString("installDir", state.installDir)
            .putString("proxyUrl", state.proxyUrl)
            .putString("appModelProvider", state.appModelProvider.name)
            .putEncryptedString("appApiKey", state.appApiKey)
            .apply {
                // Writes every slot except DalraVexBeta's, encrypting an empty string for
                // providers without a key, so each slot exists afterwards and the next load skips
                // migration.
                LocalModelProvider.entries
                    .filter { it != LocalModelProvider.DalraVexBeta }
                    .forEach { provider ->
                        putEncryptedString(
                            key = provider.apiKeyPreferenceName(),
                            value = appApiKeys[provider].orEmpty(),
                        )
                    }
            }
            .putBoolean(APP_API_KEYS_MIGRATED, true)
            .putString("appModelId", state.appModelId)
            .putEncryptedString("gatewayAccessToken", state.gatewayAccessToken)
            .putString("gatewayAccessTokenExpiresAt", state.gatewayAccessTokenExpiresAt)
            .putString("provider", state.provider.name)
            .putEncryptedString("apiKey", state.apiKey)
            .putString("modelId", state.modelId)
            .putEncryptedString("telegramBotToken", state.telegramBotToken)
            .putString("telegramUserId", state.telegramUserId)
            .putString("companionPort", state.companionPort)
            .putString("gatewayPort", state.gatewayPort)
            .putBoolean("installOcr", state.installOcr)
            .apply()
    }

    private fun SharedPreferences.getStringValue(key: String, defaultValue: String): String {
        return getString(key, defaultValue) ?: defaultValue
    }

    /**
     * A missing key returns an empty string without calling crypto; a decrypt result with no value
     * also reads as empty.
     */
    private fun SharedPreferences.getEncryptedString(key: String): String {
        val encoded = getString(key, null) ?: return ""
        return crypto.decrypt(encoded).getOrNull().orEmpty()
    }

    /**
     * Every value goes through encrypt, empty ones included; when encrypt yields no value, an
     * empty string is stored under the key.
     */
    private fun SharedPreferences.Editor.putEncryptedString(key: String, value: String): SharedPreferences.Editor {
        val encrypted = crypto.encrypt(value).getOrNull().orEmpty()
        return putString(key, encrypted)
    }
}
