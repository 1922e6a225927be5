/*
 * Builds the app-update section of the settings screen. It shows the installed version and, unless
 * Google Play installed the app, fetches the latest GitHub release when the section first appears
 * and again on demand. The fetch coroutine and the UI share three pieces of state:
 * `latestRelease`, `errorMessage` and `isChecking`. A release card with download and release-page
 * links is shown whenever a release has been fetched. The installer check runs once per context
 * and decides whether any GitHub checking happens at all.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.update.GitHubAppRelease
import ai.dalravex.companion.update.GitHubAppUpdateClient
import ai.dalravex.companion.update.isNewerReleaseVersion
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun AppUpdateSettings() {
    val context = LocalContext.current
    val updateClient = remember { GitHubAppUpdateClient() }
    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on `context` so the package-manager lookup runs once per context rather than on every
    // recomposition.
    val managedByGooglePlay = remember(context) { context.isInstalledFromGooglePlay() }
    var latestRelease by remember { mutableStateOf<GitHubAppRelease?>(null) }
    var errorMessage by remember { mutableStateOf("") }
    var isChecking by remember { mutableStateOf(false) }

    // Returns early while a check is already running or when Play manages the install, so the
    // button and the automatic check share one guard.
    fun checkForUpdate() {
        if (isChecking || managedByGooglePlay) return
        coroutineScope.launch {
            isChecking = true
            // Clears the previous error before fetching. `latestRelease` is only overwritten on
            // success, so a failed check keeps the last fetched release on screen.
            errorMessage = ""
            try {
                latestRelease = updateClient.latestRelease()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Falls back to fixed text when the exception carries no message, so a failure
                // never leaves `errorMessage` blank and hidden.
                errorMessage = error.message ?: "Unable to check GitHub for updates."
            } finally {
                isChecking = false
            }
        }
    }

    // Keyed on `managedByGooglePlay`, so one automatic check runs when the section enters
    // composition and runs again only if that flag changes.
    LaunchedEffect(managedByGooglePlay) {
        if (!managedByGooglePlay) checkForUpdate()
    }

    SectionCard("Installed Version") {
        Text(
            "DalraVex 0.2.4",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "Build 11",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        if (managedByGooglePlay) {
            Text(
                "This installation is managed by Google Play. Use Google Play to check for updates.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Disabled while a check runs, matching the early return in `checkForUpdate`.
            OutlinedButton(onClick = ::checkForUpdate, enabled = !isChecking, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
                Text(if (isChecking) "Checking..." else "Check Again", modifier = Modifier.padding(start = 8.dp))
            }
            if (isChecking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (errorMessage.isNotBlank()) {
                Text(
                    errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    // This card appears only after at least one successful fetch.
    latestRelease?.let { release ->
        val isUpdateAvailable = isNewerReleaseVersion(release.version, "0.2.4")
        SectionCard(if (isUpdateAvailable) "Update Available" else "Latest Release") {
            Text(release.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                if (isUpdateAvailable) {
                    "Version ${release.version} is available on GitHub."
                } else {
                    "This installation is up to date with GitHub version ${release.version}."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Long notes are cut to eight lines with an ellipsis.
            if (release.notes.isNotBlank()) {
                Text(
                    release.notes,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The APK download is offered only when the release counts as newer; the release-page
            // link is shown in both cases.
            if (isUpdateAvailable) {
                Button(onClick = { uriHandler.openUri(release.apkUrl) }, modifier = Modifier.fillMaxWidth()) { Text("Download APK") }
            }
            OutlinedButton(onClick = { uriHandler.openUri(release.releaseUrl) }, modifier = Modifier.fillMaxWidth()) {
                Text("Open GitHub Release")
            }
        }
    }

    // Hidden for Play installs, where the GitHub channel is not used.
    if (!managedByGooglePlay) {
        SectionCard("Update Channel") {
            Text(
                "GitHub Releases are enabled. Firebase, Google Drive, and package installation are not active in this build yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Reads the installing package name. API 30 and later use `getInstallSourceInfo`, while older
 * versions use the deprecated `getInstallerPackageName`.
 */
private fun Context.isInstalledFromGooglePlay(): Boolean {
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
    // `com.android.vending` is the Play Store package. Any other installer, or a null one such as
    // an adb or sideloaded install, yields false and enables GitHub checks.
    return installer == "com.android.vending"
}
