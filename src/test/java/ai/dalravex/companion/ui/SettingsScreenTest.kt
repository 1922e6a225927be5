package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
    }

    private fun openSettingsSection(index: Int): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[index].performScrollTo().performClick()
        return scenario
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun savedProviderKeySurvivesAReloadAndReachesTheModel() {
        val scenario = openSettingsSection(0)
        rule.onNode(hasText("OpenAI API key") and hasSetTextAction()).performTextInput("sk-saved")
        // A reload: the app starts again and reads its settings back.
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput("what is on my list")
        rule.onNodeWithContentDescription("Send").performClick()
        waitForText("Stand-in model answer to:")
        assertEquals("Bearer sk-saved", StandIns.llm.requests.last { it.path == "/v1/chat/completions" }.authorization)
    }

    @Test
    fun inviteIsRedeemedWithItsQuotaAndARefusedOneShowsTheError() {
        openSettingsSection(0)
        rule.onNodeWithText("DalraVex Beta").performClick()
        val code = hasText("Invitation code") and hasSetTextAction()
        rule.onNode(code).performTextInput("WRONG-CODE")
        rule.onNodeWithText("Activate").performScrollTo().performClick()
        waitForText("not valid")
        rule.onNode(code).performTextClearance()
        rule.onNode(code).performTextInput("BETA-INVITE")
        rule.onNodeWithText("Activate").performScrollTo().performClick()
        waitForText("Requests today")
    }

    @Test
    fun savedMemoryIsFoundBySearch() {
        openSettingsSection(3)
        val newMemory = hasText("Save a new memory") and hasSetTextAction()
        rule.onNode(newMemory).performTextInput("Parking spot is level 3")
        rule.onNodeWithText("Save Memory").performScrollTo().performClick()
        rule.onNode(newMemory).performTextInput("Dentist on Friday")
        rule.onNodeWithText("Save Memory").performScrollTo().performClick()
        rule.onNode(hasText("Search saved memory") and hasSetTextAction()).performTextInput("dentist")
        waitForText("Dentist on Friday")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Parking spot", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
