package ai.dalravex.companion

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsNavigationAndMovesBetweenDestinations() {
        rule.onTab("Home").assertIsSelected()
        rule.openTab("Social")
        rule.onTab("Social").assertIsSelected()
        rule.openTab("Tools")
        rule.onTab("Tools").assertIsSelected()
    }

    @Test
    fun homeShowsTheBuiltInRuntimesChecksAndCapabilities() {
        // The built-in runtime's health: its tool registry check and the missing model key.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("local tools", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("OpenAI API key missing").assertExists()
        rule.onNodeWithText("Not Ready").assertExists()
        rule.openTab("Capabilities")
        rule.onNodeWithText("Next: Configure model provider").performScrollTo().assertExists()
    }

    @Test
    fun homeRuntimeLogOpensTheLogInTools() {
        rule.onNodeWithText("Runtime Log").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("< Manage")).fetchSemanticsNodes().isNotEmpty() }
        rule.onTab("Tools").assertIsSelected()
    }

    @Test
    fun toolsRuntimeLogShowsTheBuiltInRuntimesLog() {
        rule.openTab("Tools")
        rule.onAllNodesWithText("Open")[0].performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Android runtime initialized", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
