package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Android's Accessibility settings open only after the app's disclosure is agreed to. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityConsentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun systemEntranceOpensAccessibilitySettingsOnlyAfterAgree() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val consent = context.getSharedPreferences("accessibility_consent", Context.MODE_PRIVATE)
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("System")
        shadowOf(context).clearNextStartedActivities()
        rule.onNodeWithText("Open Accessibility Settings").performScrollTo().performClick()
        rule.onNodeWithText("Decline").performClick()
        assertNull(shadowOf(context).nextStartedActivity)
        assertFalse(consent.contains("accepted_disclosure_version"))

        rule.onNodeWithText("Open Accessibility Settings").performScrollTo().performClick()
        rule.onNodeWithText("Agree").performClick()
        assertEquals(1, consent.getInt("accepted_disclosure_version", 0))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }
}
