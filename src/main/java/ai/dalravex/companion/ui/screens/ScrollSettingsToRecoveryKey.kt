/*
 * Waits 300 ms, then animates the settings scroll to its end minus a keyboard gap.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.delay

private suspend fun scrollSettingsToRecoveryKey(
    settingsScrollState: ScrollState,
    recoveryKeyKeyboardGapPx: Int,
) {
    delay(300)
    // With maxValue 1200 and a gap of 400 the target is 800; a gap larger than maxValue clamps to
    // 0.
    val targetScroll = (settingsScrollState.maxValue - recoveryKeyKeyboardGapPx).coerceAtLeast(0)
    settingsScrollState.animateScrollTo(targetScroll)
}
