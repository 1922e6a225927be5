package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.runtime.local.LocalModelProvider
import ai.dalravex.companion.runtime.ssh.buildCompanionServerStartScript
import ai.dalravex.companion.stubs.TermuxStandIn
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell runtime over SSH into the Termux stand-in, and the companion server stand-in it starts. */
@RunWith(RobolectricTestRunner::class)
class ShellRuntimeTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var termux: TermuxStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Before the Termux stand-in, whose companion server takes on the test JVM's trust store.
        StandIns.startHttps()
        termux = TermuxStandIn()
    }

    @After
    fun tearDown() = termux.close()

    private fun waitForText(text: String, timeout: Long = 60_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings(index: Int) {
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[index].performScrollTo().performClick()
    }

    private fun enableBackendSwitching() =
        context.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ADVANCED_BACKEND_SWITCHING, true).commit()

    private fun chooseBackend(label: String) {
        rule.openTab("Home")
        rule.onNode(hasText(label) and hasClickAction()).performClick()
    }

    /** Pastes the app's pairing command into Termux and opens the link it sends back to the app. */
    private fun pair() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        openSettings(0)
        waitForText("pkg install -y openssh")
        rule.onNodeWithContentDescription("Copy command").performScrollTo().performClick()
        waitForText("Pairing command copied.")
        termux.run(context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        scenario.close()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(termux.openedLinks().single()), context, MainActivity::class.java))
    }

    @Test
    fun testSshSucceedsWithThePairedKeyAndFailsOnAWrongPort() {
        pair()
        openSettings(0)
        rule.onNodeWithText("Test SSH").performScrollTo().performClick()
        waitForText("SSH connection succeeded.")
        rule.onNodeWithText("${System.getProperty("user.name")}@127.0.0.1:8022").performClick()
        val port = rule.onNode(hasText("Port") and hasSetTextAction())
        port.performTextClearance()
        port.performTextInput("8023")
        rule.onNodeWithText("Test SSH").performScrollTo().performClick()
        waitForText("SSH connection failed: SSH was refused. Start sshd in Termux and check the port.")
    }

    /** Saves the model key, pairs, chooses the Shell Runtime and runs Start Setup to its end. */
    private fun installShellRuntime(apiKey: String, telegramBotToken: String = "") {
        val store = SetupFormStore(context)
        store.save(store.load().copy(appApiKey = apiKey, appApiKeys = mapOf(LocalModelProvider.OpenAi to apiKey), repoUrl = termux.repoUrl, telegramBotToken = telegramBotToken))
        enableBackendSwitching()
        pair()
        chooseBackend("Shell Runtime")
        openSettings(0)
        rule.onNodeWithText("Start Setup").performScrollTo().performClick()
        waitForText("Setup completed.")
    }

    @Test
    fun setupInstallsOverSshWithTheModelKeyAndTheSetupLogShowsIt() {
        installShellRuntime("sk-test", telegramBotToken = "123:bot")
        rule.onNodeWithText("View Setup Log").performScrollTo().performClick()
        waitForText("Telegram token is saved in ~/.openclaw/.env.")
        waitForText("DalraVex setup finished.")
        assertTrue(File(termux.home, ".openclaw/.env").readText().contains("OPENAI_API_KEY=sk-test"))
    }

    @Test
    fun taskOnTheShellBackendGetsTheAnswerOfTheModelThatTheInstallKeyed() {
        installShellRuntime("sk-shell")
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput("water the plants")
        rule.onNodeWithContentDescription("Send").performClick()
        waitForText("Stand-in model answer to: water the plants")
        assertEquals("Bearer sk-shell", StandIns.llm.requests.last { "water the plants" in it.body }.authorization)
    }

    @Test
    fun startRecoversTheCompanionServerOverSshAndHomeTurnsConnectedWithTheShellsLog() {
        enableBackendSwitching()
        pair()
        chooseBackend("Shell Runtime")
        rule.onNodeWithText("Start Runtime").performClick()
        waitForText("Shell Runtime Connected")
        rule.onNodeWithText("Runtime Log").performScrollTo().performClick()
        waitForText("Gateway listening on 127.0.0.1")
    }

    @Test
    fun shellLogsOpenedAfterASwitchShowTheShellsLogAndNotTheBuiltInOne() {
        enableBackendSwitching()
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tools")
        rule.onAllNodesWithText("Open")[0].performClick()
        waitForText("Android runtime initialized")
        termux.run(buildCompanionServerStartScript("\$HOME/DalraVex", 8765))
        chooseBackend("Shell Runtime")
        rule.openTab("Tools")
        rule.onAllNodesWithText("Open")[0].performClick()
        waitForText("Companion server listening on 127.0.0.1:8765")
        rule.onNodeWithText("Android runtime initialized", substring = true).assertDoesNotExist()
    }

    @Test
    fun startWithoutPairingShowsWhyOnHome() {
        enableBackendSwitching()
        ActivityScenario.launch(MainActivity::class.java)
        chooseBackend("Shell Runtime")
        rule.onNodeWithText("Start Runtime").performClick()
        waitForText("Unable to send command")
    }

    @Test
    fun shellChosenOnHomeAnswersTheTerminalUntilSwitchingIsTurnedOff() {
        termux.run(buildCompanionServerStartScript("\$HOME/DalraVex", 8765))
        ActivityScenario.launch(MainActivity::class.java)
        openSettings(3)
        rule.onNode(isToggleable()).performClick()
        chooseBackend("Shell Runtime")
        rule.openTab("Tools")
        rule.onAllNodesWithText("Open")[0].performClick()
        rule.onNodeWithText("Shell").performClick()
        rule.onNode(hasText("Command") and hasSetTextAction()).performTextInput("echo dalravex-\$((6 * 7))")
        rule.onNodeWithText("Send").performClick()
        waitForText("dalravex-42")
        openSettings(3)
        rule.onNode(isToggleable()).performClick()
        rule.openTab("Tools")
        rule.onNodeWithText("Runtime Tools").assertExists()
        rule.onNodeWithText("Shell Logs").assertDoesNotExist()
        assertFalse(context.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADVANCED_BACKEND_SWITCHING, true))
    }
}
