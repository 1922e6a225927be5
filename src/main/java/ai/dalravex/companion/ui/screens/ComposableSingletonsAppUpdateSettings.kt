/*
 * Holds three shared composable content blocks for the app update settings section. One is a muted
 * explanatory paragraph for a column, and the other two are icon-plus-label rows, one for
 * downloading the APK and one for viewing the project on GitHub. Each block is created once with a
 * fixed integer key through composableLambdaInstance and handed out unchanged by its getter, so
 * callers reuse the same instance on every recomposition. Every block follows the same sequence:
 * record source information, ask the composer whether it must run, wrap the work in trace events
 * only while tracing is active, and otherwise skip to the end of its group.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.Unit

/** Shared composable lambdas used by the app update settings section. */
object `ComposableSingletons$AppUpdateSettingsKt` {
  /**
   * The ColumnScope receiver is ignored, and the block takes only styling from the current
   * MaterialTheme, so a theme change reaches it through the composer rather than through captured
   * state.
   */
  @JvmField private var `lambda$1127511230` : Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1127511230, false) { _: ColumnScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C161@6579L10,162@6636L11,159@6387L288:AppUpdateSettings.kt#x9l7ca")
    // Runs the body unless the change flags masked with 0x11 equal exactly 16 and the low force
    // bit is clear. For changed = 16 the test is false and skipping is allowed, while changed = 17
    // masks to 17, which differs from 16, so the body runs.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1127511230, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$AppUpdateSettingsKt.lambda\$1127511230.<anonymous> (AppUpdateSettings.kt:159)")
      }
      // Reads the typography here, and in the call below the onSurfaceVariant color, at
      // composition time, so the notice looks quieter than primary text.
      val bodyMedium: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodyMedium
      Text_Nvy7gAk(
        "This sideloaded installation checks GitHub Releases. APK downloads open in your browser and installation remains user controlled.",
        null,
        MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(),
        null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
        bodyMedium,
        composer, 6, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<ColumnScope, Composer, Int, Unit>

  @JvmField private var `_lambda$_349774777` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-349774777, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C144@5770L54,145@5845L70:AppUpdateSettings.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-349774777, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$AppUpdateSettingsKt.lambda\$-349774777.<anonymous> (AppUpdateSettings.kt:144)")
      }
      // The icon has a null content description, so accessibility relies on the label next to it,
      // and the label's 8 dp start padding keeps the two apart.
      Icon_ww6aTOc(
        Icons.Filled.Download,
        null,
        null,
        0L,
        composer,
        48,
        12)
      Text_Nvy7gAk(
        "Download APK",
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

  @JvmField private var `lambda$659153815` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(659153815, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C152@6129L59,153@6205L72:AppUpdateSettings.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(659153815, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$AppUpdateSettingsKt.lambda\$659153815.<anonymous> (AppUpdateSettings.kt:152)")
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
        "View on GitHub",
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
   * Each getter returns the single stored instance, and nothing in this object reassigns the
   * private fields, so repeated calls yield the same lambda.
   */
  fun `getLambda$1127511230$app`(): Function3<ColumnScope, Composer, Int, Unit> {
    return `lambda$1127511230`
  }

  fun `getLambda$_349774777$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `_lambda$_349774777`
  }

  fun `getLambda$659153815$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda$659153815`
  }
}
