package ai.dalravex.companion

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode

/** The app's navigation tab with this title (screens may show the same word). */
fun SemanticsNodeInteractionsProvider.onTab(title: String): SemanticsNodeInteraction =
    onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Scrolls the tab row to the tab and taps it, as a user would. */
fun SemanticsNodeInteractionsProvider.openTab(title: String) {
    onTab(title).performScrollTo().performClick()
}

/** Lazy lists hold rows below the fold only once scrolled to: scrolls the screen's list until the text shows. */
fun ComposeTestRule.scrollListTo(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) {
    runCatching {
        onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToNodeAction())
            .performScrollToNode(hasText(text, substring = true))
    }.isSuccess
}
