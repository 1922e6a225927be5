package ai.dalravex.companion

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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
        rule.onNodeWithText("Home").assertIsSelected()
        rule.onNodeWithText("Social").performClick()
        rule.onNodeWithText("Social").assertIsSelected()
        rule.onNodeWithText("Tools").performScrollTo().performClick()
        rule.onNodeWithText("Tools").assertIsSelected()
    }
}
