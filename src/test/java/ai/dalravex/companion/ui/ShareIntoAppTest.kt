package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.onTab
import ai.dalravex.companion.openTab
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text shared into the app is previewed, then lands in the Tasks composer or runs as a task. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
    }

    private fun share(text: String) {
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        ActivityScenario.launch<MainActivity>(share)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sharedTextIsPreviewedAndOpensInTasks() {
        share("Buy milk and eggs")
        waitForText("Buy milk and eggs")
        rule.onTab("Share").assertIsSelected()
        rule.onNodeWithText("Create Task Without Sending").performScrollTo().performClick()
        rule.onTab("Tasks").assertIsSelected()
        rule.onNode(hasSetTextAction() and hasText("Buy milk and eggs", substring = true)).assertExists()
    }

    @Test
    fun askingAboutASharedTextRunsItAsATask() {
        StandIns.startHttps()
        StandIns.useModelKey()
        share("Dentist moved to Friday 3pm")
        waitForText("Dentist moved to Friday 3pm")
        rule.onNode(hasText("Ask ClawPet about this shared item.") and hasSetTextAction()).performScrollTo().performTextInput("When is the dentist?")
        rule.onNodeWithText("Create Task").performScrollTo().performClick()
        rule.onTab("Tasks").assertIsSelected()
        waitForText("Stand-in model answer to:")
        val prompt = StandIns.llm.requests.last { it.path == "/v1/chat/completions" }.body
        assertTrue(prompt.contains("When is the dentist?") && prompt.contains("Dentist moved to Friday 3pm"))
    }

    @Test
    fun anEmptyShareIsRefused() {
        share("   ")
        rule.onTab("Home").assertIsSelected()
        rule.openTab("Share")
        rule.onNodeWithText("Share text or files into DalraVex from another app to start a task here.").assertExists()
    }
}
