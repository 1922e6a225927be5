package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.runtime.local.LocalModelProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tasks on the built-in runtime: the agent loop asks the configured model (the LLM stand-in at the
 * provider's fixed host) and the answer shows in the chat.
 */
@RunWith(RobolectricTestRunner::class)
class TaskConsoleTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
    }

    private fun sendTask(text: String) {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun taskReachesTheModelAndItsAnswerShows() {
        val store = SetupFormStore(ApplicationProvider.getApplicationContext())
        store.save(store.load().copy(appModelProvider = LocalModelProvider.OpenAi, appApiKey = "sk-test", appApiKeys = mapOf(LocalModelProvider.OpenAi to "sk-test")))
        val before = StandIns.llm.requests.size
        sendTask("summarize my notes")
        waitForText("Stand-in model answer to:")
        val request = StandIns.llm.requests.drop(before).first { it.path == "/v1/chat/completions" }
        assertEquals("Bearer sk-test", request.authorization)
        assertEquals("gpt-5.5", JSONObject(request.body).getString("model"))
    }

    @Test
    fun agentToolWritesAMemoryThatSettingsShows() {
        StandIns.useModelKey()
        sendTask("Use `memory_write_user_visible` Parking is on level 3")
        waitForText("Stand-in model answer to:")
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[3].performScrollTo().performClick()
        waitForText("Parking is on level 3")
    }

    @Test
    fun sessionIsListedPinnedAndDeleted() {
        StandIns.useModelKey()
        sendTask("plan my trip")
        waitForText("Stand-in model answer to:")
        rule.onNodeWithContentDescription("Back to recent tasks").performClick()
        waitForText("plan my trip")
        rule.onNodeWithContentDescription("Task options").performClick()
        rule.onNodeWithText("Pin").performClick()
        rule.onNodeWithContentDescription("Task options").performClick()
        rule.onNodeWithText("Unpin").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("plan my trip")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun backToRecentTasksShowsTheRecentList() {
        StandIns.useModelKey()
        sendTask("Compare two phone plans")
        waitForText("Stand-in model answer to:")
        rule.onNodeWithContentDescription("Back to recent tasks").performClick()
        waitForText("Recent tasks")
        rule.onNodeWithText("New task").assertExists()
        rule.onAllNodes(hasText("Stand-in model answer to:", substring = true)).assertCountEquals(0)
    }

    @Test
    fun unconfiguredModelGivesTheStatusReply() {
        sendTask("summarize my notes")
        waitForText("Configure a model provider in Settings")
    }
}
