/*
 * Builds RuntimeHealthCheck snapshots of on-device capabilities: notification permission, the
 * accessibility service, Termux and its SSH pairing, the built-in ADB bridge and the model setup.
 * Each public check reads its source fresh on every call, whether the package manager,
 * SetupFormStore or LocalAdbStore, and maps it to Online, Degraded or Offline with a detail string
 * under a fixed id from the companion object. The two Termux checks share termuxSshCapability,
 * which counts SSH as verified only when a SHA-256 signature of the current settings matches the
 * one saved after the last successful test. No state is kept between calls, so checks can run in
 * any order.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.ui.SetupFormStore
import ai.dalravex.companion.ui.screens.SetupFormUiState
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Both stores default to instances built on the application context, and every check calls load()
 * again, so results follow the latest saved settings.
 */
internal class LocalCapabilityDetector(
    private val context: Context,
    private val setupFormStore: SetupFormStore = SetupFormStore(context.applicationContext),
    private val adbStore: LocalAdbStore = LocalAdbStore(context.applicationContext),
) {
    fun notificationCheck(): RuntimeHealthCheck {
        // Before API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so older
        // devices always count as enabled and report Online.
        val enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return RuntimeHealthCheck(
            id = CHECK_NOTIFICATIONS,
            label = "Notifications",
            state = if (enabled) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
            detail = if (enabled) "Task alerts enabled" else "Enable for task completion alerts",
        )
    }

    fun phoneControlCheck(): RuntimeHealthCheck {
        val enabled = DalraVexAccessibilityService.isEnabled(context)
        return RuntimeHealthCheck(
            id = CHECK_PHONE_CONTROL,
            label = "Phone Control",
            state = if (enabled) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
            detail = when {
                // The detail checks the live connection before the enabled setting, while the
                // state looks only at isEnabled, so the two are derived separately.
                DalraVexAccessibilityService.isConnected() -> "Accessibility connected"
                enabled -> "Accessibility enabled"
                else -> "Enable Accessibility for screen summaries"
            },
        )
    }

    fun termuxCheck(): RuntimeHealthCheck {
        // Termux being installed but unverified gives Degraded whether or not credentials exist;
        // only the detail text tells paired and unpaired apart.
        val capability = termuxSshCapability()
        return RuntimeHealthCheck(
            id = CHECK_TERMUX,
            label = "Termux",
            state = when {
                capability.sshVerified -> RuntimeHealthCheckState.Online
                capability.installed -> RuntimeHealthCheckState.Degraded
                else -> RuntimeHealthCheckState.Offline
            },
            detail = when {
                capability.sshVerified -> "Installed and SSH tested"
                capability.hasCredentials -> "Installed and paired; test SSH"
                capability.installed -> "Installed, not paired"
                else -> "Not installed"
            },
        )
    }

    fun termuxAppCheck(): RuntimeHealthCheck {
        // This check ignores SSH entirely and is Online as soon as the package can be resolved.
        val installed = isPackageInstalled(context, TERMUX_PACKAGE)
        return RuntimeHealthCheck(
            id = CHECK_APP_LOCAL_TERMUX_APP,
            label = "Termux App",
            state = if (installed) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Offline,
            detail = if (installed) "Installed" else "Install Termux to unlock shell-assisted local runtime features",
        )
    }

    fun termuxShellCheck(): RuntimeHealthCheck {
        val capability = termuxSshCapability()
        return RuntimeHealthCheck(
            id = CHECK_APP_LOCAL_TERMUX_SHELL,
            label = "Termux Shell",
            state = when {
                capability.sshVerified -> RuntimeHealthCheckState.Online
                // Saved credentials give Degraded even when Termux is not installed, because
                // hasCredentials is tested before installed, so such a case never reaches Offline.
                capability.hasCredentials -> RuntimeHealthCheckState.Degraded
                capability.installed -> RuntimeHealthCheckState.Degraded
                else -> RuntimeHealthCheckState.Offline
            },
            detail = when {
                capability.sshVerified -> "SSH reachable on ${capability.host}:${capability.port}"
                capability.hasCredentials -> "Pairing saved; test SSH to verify shell access"
                capability.installed -> "Pair Termux SSH to enable shell-assisted tools"
                else -> "Termux is not installed"
            },
        )
    }

    fun adbBridgeCheck(): RuntimeHealthCheck {
        val config = adbStore.load()
        return RuntimeHealthCheck(
            id = CHECK_APP_LOCAL_ADB_BRIDGE,
            label = "ADB Bridge",
            state = when {
                // A disabled bridge reports Degraded rather than Offline, and it takes priority
                // over any earlier verification timestamp.
                !config.enabled -> RuntimeHealthCheckState.Degraded
                config.lastVerifiedAt > 0L -> RuntimeHealthCheckState.Online
                else -> RuntimeHealthCheckState.Degraded
            },
            detail = when {
                !config.enabled -> "ADB not set up"
                config.lastVerifiedAt > 0L -> "Built-in ADB verified at ${config.endpoint}"
                // With the bridge enabled but never verified, a non-blank saved status message is
                // shown as is, before the generic prompt to test.
                config.lastStatus.isNotBlank() -> config.lastStatus
                else -> "Built-in ADB saved; test the connection"
            },
        )
    }

    fun modelCheck(modelStatusText: String): RuntimeHealthCheck {
        // Only the state comes from saved settings through hasUsableAppModel; the detail is the
        // caller's text passed through unchanged.
        val state = setupFormStore.load()
        val ready = hasUsableAppModel(
            provider = state.appModelProvider,
            apiKey = state.appApiKey,
            modelId = state.appModelId,
            gatewayAccessToken = state.gatewayAccessToken,
            gatewayAccessTokenExpiresAt = state.gatewayAccessTokenExpiresAt,
        )
        return RuntimeHealthCheck(
            id = CHECK_MODEL,
            label = "Model",
            state = if (ready) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
            detail = modelStatusText,
        )
    }

    /**
     * True when some installed activity answers a bare intent with this action.
     */
    fun hasIntent(action: String): Boolean {
        // Any exception from the query is turned into false, and flags 0 applies no extra match
        // filtering.
        return runCatching {
            context.packageManager.queryIntentActivities(Intent(action), 0).isNotEmpty()
        }.getOrDefault(false)
    }

    private fun termuxSshCapability(): TermuxSshCapability {
        val state = setupFormStore.load()
        val installed = isPackageInstalled(context, TERMUX_PACKAGE)
        // A username plus either a private key or a password counts as paired, though the
        // signature below hashes the public key instead.
        val hasCredentials = state.username.isNotBlank() &&
            (state.sshPrivateKeyPem.isNotBlank() || state.password.isNotBlank())
        val currentSignature = sshSuccessSignature(state)
        // Editing host, port, username, public key or password after a successful test changes the
        // signature, so verification drops until the test is run again.
        val verified = installed &&
            hasCredentials &&
            currentSignature.isNotBlank() &&
            currentSignature == state.lastSshSuccessSignature
        return TermuxSshCapability(
            installed = installed,
            hasCredentials = hasCredentials,
            sshVerified = verified,
            host = state.host.ifBlank { "127.0.0.1" },
            port = state.port.ifBlank { "8022" },
        )
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // getPackageInfo throws when the package is not found, and isSuccess turns that or any
        // other failure into false.
        return runCatching {
            // API 33 and later use the PackageInfoFlags overload; older versions need the
            // deprecated int-flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
        }.isSuccess
    }

    // SHA-256 fingerprint of the current SSH settings, compared with the one stored after the last successful test.
    internal fun sshSuccessSignature(state: SetupFormUiState): String {
        val username = state.username.trim()
        // A blank username after trimming gives an empty signature, which termuxSshCapability
        // never treats as verified.
        if (username.isBlank()) return ""
        // A public key takes precedence; only when it is blank does the password enter the hash,
        // prefixed to keep the two kinds apart.
        val authSignature = state.sshPublicKeyOpenSsh.ifBlank { "password:${state.password}" }
        val raw = listOf(
            state.host.ifBlank { "127.0.0.1" },
            state.port.ifBlank { "8022" },
            username,
            authSignature,
        ).joinToString("|")
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private data class TermuxSshCapability(
        val installed: Boolean,
        val hasCredentials: Boolean,
        val sshVerified: Boolean,
        val host: String,
        val port: String,
    )

    /**
     * These ids are the keys each RuntimeHealthCheck carries, and the Termux package name is what
     * both Termux checks look up.
     */
    companion object {
        const val CHECK_NOTIFICATIONS = "android_notifications"
        const val CHECK_PHONE_CONTROL = "phone_control"
        const val CHECK_TERMUX = "termux_backend"
        const val CHECK_MODEL = "model_provider"
        const val CHECK_APP_LOCAL_TERMUX_APP = "app_local_termux_app"
        const val CHECK_APP_LOCAL_TERMUX_SHELL = "app_local_termux_shell"
        const val CHECK_APP_LOCAL_ADB_BRIDGE = "app_local_adb_bridge"
        private const val TERMUX_PACKAGE = "com.termux"
    }
}
