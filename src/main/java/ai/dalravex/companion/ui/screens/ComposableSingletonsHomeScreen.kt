/*
 * Provides three icon-and-label row blocks for the home screen: a Refresh icon with Recover Setup,
 * an OpenInBrowser icon with Runtime Log, and a Settings icon with Set Up Termux. Each is created
 * once under a fixed integer key and exposed through a getter that returns that single instance.
 * Inside, each block checks the change flags, draws an undescribed icon followed by a label padded
 * 8 dp from its start, and brackets that work with trace events only when tracing is running.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Unit

/** Shared composable lambdas used by the home screen. */
object `ComposableSingletons$HomeScreenKt` {
  /**
   * The RowScope receiver is unused, and the block depends on no outside values, so a single
   * shared instance serves every caller.
   */
  @JvmField private var `lambda$1210331381` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1210331381, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C492@18106L53,493@18180L71:HomeScreen.kt#x9l7ca")
    // With mask 0x11, changed = 16 lets the composer skip when not forced, while changed = 1 masks
    // to 1, which is not 16, so the body runs.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1210331381, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$HomeScreenKt.lambda\$1210331381.<anonymous> (HomeScreen.kt:492)")
      }
      // The content description is null, so screen readers announce only the label text beside the
      // icon.
      Icon_ww6aTOc(
        Icons.Filled.Refresh,
        null,
        null,
        0L,
        composer,
        48,
        12)
      // The 8 dp start padding separates the label from the icon within the row, and all three
      // blocks here use the same spacing.
      Text_Nvy7gAk(
        "Recover Setup",
        Modifier.padding(start = 8.dp),
        0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 54, 0, 262140)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Shares the OpenInBrowser icon with the GitHub row in the app update section, though the labels
   * differ.
   */
  @JvmField private var `_lambda$_1695722067` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1695722067, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C501@18430L59,502@18502L69:HomeScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1695722067, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$HomeScreenKt.lambda\$-1695722067.<anonymous> (HomeScreen.kt:501)")
      }
      Icon_ww6aTOc(
        Icons.Filled.OpenInBrowser,
        null,
        null,
        0L,
        composer,
        48,
        12)
      Text_Nvy7gAk(
        "Runtime Log",
        Modifier.padding(start = 8.dp),
        0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 54, 0, 262140)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  @JvmField private var `lambda$1463417251` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1463417251, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C556@20229L54,557@20300L71:HomeScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1463417251, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$HomeScreenKt.lambda\$1463417251.<anonymous> (HomeScreen.kt:556)")
      }
      Icon_ww6aTOc(
        Icons.Filled.Settings,
        null,
        null,
        0L,
        composer,
        48,
        12)
      Text_Nvy7gAk(
        "Set Up Termux",
        Modifier.padding(start = 8.dp),
        0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 54, 0, 262140)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Getters return the stored fields directly, and nothing in this object reassigns them, so every
   * call yields the same block.
   */
  fun `getLambda$_1695722067$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `_lambda$_1695722067`
  }

  fun `getLambda$1210331381$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda$1210331381`
  }

  fun `getLambda$1463417251$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda$1463417251`
  }
}
