package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import ai.dalravex.companion.scrollListTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkillsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun openSkills() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Skills")
    }

    @Test
    fun libraryShowsSearchesFiltersAndOpensABuiltInSkill() {
        openSkills()
        rule.onNodeWithText("Demo to Skill").assertExists()
        rule.scrollListTo("System Skills (")
        rule.onNodeWithText("Show").performClick()
        rule.scrollListTo("Android Agent Core")
        rule.scrollListTo("Summarize Content")
        val search = hasText("Search skills") and hasSetTextAction()
        rule.scrollListTo("Search skills")
        rule.onNode(search).performTextInput("summarize")
        waitGone("Android Agent Core")
        rule.scrollListTo("Summarize Content")
        // A category without matches hides the system section and shows the empty state.
        rule.scrollListTo("Search skills")
        rule.onNodeWithText("Created").performClick()
        rule.scrollListTo("No skills match \"summarize\".")
        waitGone("Summarize Content")
        rule.scrollListTo("Search skills")
        rule.onNodeWithText("All").performClick()
        rule.scrollListTo("Summarize Content")
        rule.onNodeWithText("Summarize Content").performClick()
        waitForText("Summarize explicit content shared into DalraVex.")
        rule.onNodeWithText("Back").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.scrollListTo("Search skills")
    }
}
