package ai.dalravex.companion

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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
}
