package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.stubs.AdbdStandIn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The built-in ADB bridge: the endpoint saved in Settings is checked against the adbd stand-in,
 * which authorises the app's key, and the agent's ADB shell tool then runs a command on it.
 */
@RunWith(RobolectricTestRunner::class)
class AdbBridgeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val adbd = AdbdStandIn()

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun stop() = adbd.stop()

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun saveEndpoint(port: Int) {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[0].performScrollTo().performClick()
        rule.onNode(hasText("Connection port") and hasSetTextAction()).performScrollTo().performTextReplacement("$port")
        rule.onNodeWithText("Save Endpoint").performScrollTo().performClick()
    }

    @Test
    fun checkAuthorisesTheAppAndTheAgentRunsAShellCommand() {
        StandIns.startHttps()
        StandIns.useModelKey()
        val port = adbd.start()
        saveEndpoint(port)
        waitForText("Built-in ADB connected to 127.0.0.1:$port")
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput("Use `adb_shell` printf 'adb-%s' bridge")
        rule.onNodeWithContentDescription("Send").performClick()
        waitForText("Stand-in model answer to: adb-bridge")
    }

    @Test
    fun absentEndpointGivesTheCheckError() {
        val port = ServerSocket(0).use { it.localPort }
        saveEndpoint(port)
        waitForText("Built-in ADB check failed at 127.0.0.1:$port: Connection refused")
    }
}
