package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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

    // The library is a lazy list, so rows below the fold exist only once scrolled to.
    private fun scrollListTo(text: String) {
        rule.waitUntil(15_000) {
            runCatching {
                rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToNodeAction())
                    .performScrollToNode(hasText(text, substring = true))
            }.isSuccess
        }
    }

    private fun openSkills() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Skills")
    }

    @Test
    fun libraryShowsSearchesFiltersAndOpensABuiltInSkill() {
        openSkills()
        rule.onNodeWithText("Demo to Skill").assertExists()
        scrollListTo("System Skills (")
        rule.onNodeWithText("Show").performClick()
        scrollListTo("Android Agent Core")
        scrollListTo("Summarize Content")
        val search = hasText("Search skills") and hasSetTextAction()
        scrollListTo("Search skills")
        rule.onNode(search).performTextInput("summarize")
        waitGone("Android Agent Core")
        scrollListTo("Summarize Content")
        // A category without matches hides the system section and shows the empty state.
        scrollListTo("Search skills")
        rule.onNodeWithText("Created").performClick()
        scrollListTo("No skills match \"summarize\".")
        waitGone("Summarize Content")
        scrollListTo("Search skills")
        rule.onNodeWithText("All").performClick()
        scrollListTo("Summarize Content")
        rule.onNodeWithText("Summarize Content").performClick()
        waitForText("Summarize explicit content shared into DalraVex.")
        rule.onNodeWithText("Back").assertExists()
        rule.onNodeWithText("Back").performClick()
        scrollListTo("Search skills")
    }
}
