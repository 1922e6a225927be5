package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.stubs.GitHubReleasesStandIn.Asset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Settings' App Update section asks GitHub (the releases stand-in) for the latest release and
 * compares it with the installed 0.2.4.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
        // A sideloaded install, as the APKs from GitHub are: no installer is recorded.
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, null, null)
    }

    private fun openAppUpdate() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[4].performScrollTo().performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun apk(version: String) =
        Asset("ClawMobile-v$version.apk", "application/vnd.android.package-archive", "apk $version")

    @Test
    fun newerReleaseIsOfferedFromItsManifest() {
        val manifest = JSONObject()
            .put("version", "v0.3.0")
            .put("release_url", "https://github.com/DalraVex/DalraVex/releases/tag/v0.3.0")
            .put("apk_url", "https://github.com/DalraVex/DalraVex/releases/download/v0.3.0/ClawMobile-v0.3.0.apk")
            .put("notes", "Faster task polling.")
        StandIns.github.publish(
            "DalraVex/DalraVex", "v0.3.0", "Faster task polling.",
            apk("0.3.0"), Asset("DalraVex-update.json", "application/json", manifest.toString()),
        )
        openAppUpdate()
        waitForText("Version 0.3.0 is available on GitHub.")
        rule.onNodeWithText("Download APK").assertExists()
    }

    @Test
    fun sameOrOlderReleaseIsCurrent() {
        // Without a manifest the check falls back to the releases API.
        StandIns.github.publish("DalraVex/DalraVex", "v0.2.4", "", apk("0.2.4"))
        openAppUpdate()
        waitForText("This installation is up to date with GitHub version 0.2.4.")
        StandIns.github.publish("DalraVex/DalraVex", "v0.2.1", "", apk("0.2.1"))
        rule.onNodeWithText("Check Again").performScrollTo().performClick()
        waitForText("This installation is up to date with GitHub version 0.2.1.")
        rule.onNodeWithText("Download APK").assertDoesNotExist()
    }

    @Test
    fun releaseWithoutAnApkIsReported() {
        StandIns.github.publish("DalraVex/DalraVex", "v0.4.0", "", Asset("source.zip", "application/zip", "zip"))
        openAppUpdate()
        waitForText("The latest public DalraVex release has no Android APK asset.")
    }
}
