/*
 * Supplies five fixed-text composable blocks for the contacts screen. Two take no receiver and
 * read as a delete-confirmation title and its explanation, and three RowScope blocks are labelled
 * Back, Add Contact and Cancel. Each block is built once with its own integer key and returned by
 * a matching getter, so the screen passes the same instances on every recomposition. The blocks
 * draw only constant strings with default Text styling, so they capture no screen state and can be
 * shared from this object.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Unit

/** Shared composable lambdas used by the contacts screen. */
object `ComposableSingletons$ContactsScreenKt` {
  /**
   * Blocks without a receiver use a two-bit check: the body may be skipped only when changed and 3
   * equals 2 and the force bit is clear. So changed = 2 may skip, while changed = 3 or 0 always
   * runs.
   */
  @JvmField private var `lambda$1543228555` : Function2<Composer, Int, Unit> = composableLambdaInstance(1543228555, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C1135@50632L31:ContactsScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1543228555, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$ContactsScreenKt.lambda\$1543228555.<anonymous> (ContactsScreen.kt:1135)")
      }
      Text_Nvy7gAk(
        "Delete trusted contact?",
        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipping, skipToGroupEnd moves the composer past this block's group and keeps the
      // text it emitted last time, and no trace events are emitted on this path.
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  @JvmField private var `lambda$207854826` : Function2<Composer, Int, Unit> = composableLambdaInstance(207854826, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C1137@50704L176:ContactsScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(207854826, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$ContactsScreenKt.lambda\$207854826.<anonymous> (ContactsScreen.kt:1137)")
      }
      // The explanation states what deleting a contact does and does not undo, so changing this
      // wording changes what the confirmation tells the user about deletion.
      Text_Nvy7gAk(
        "This removes the contact from this phone. Messages already sent through relays are not recalled, and messages from this sender will be ignored until you add them again.",
        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * RowScope blocks test changed against mask 0x11 and value 16 rather than mask 3 and value 2.
   * For changed = 16 they may skip, and for 17 they run.
   */
  @JvmField private var `lambda$581171206` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(581171206, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C835@36660L12:ContactsScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(581171206, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$ContactsScreenKt.lambda\$581171206.<anonymous> (ContactsScreen.kt:835)")
      }
      // Only the text and composer carry meaning here, and every other argument is a zero or null
      // default, so the label's style and color come from the enclosing composition.
      Text_Nvy7gAk(
        "Back",
        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  @JvmField private var `_lambda$_1075591568` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1075591568, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C1090@48956L19:ContactsScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1075591568, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$ContactsScreenKt.lambda\$-1075591568.<anonymous> (ContactsScreen.kt:1090)")
      }
      Text_Nvy7gAk(
        "Add Contact",
        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  @JvmField private var `_lambda$_421824720` : Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-421824720, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C1152@51406L14:ContactsScreen.kt#x9l7ca")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-421824720, changed, -1, "ai.dalravex.companion.ui.screens.ComposableSingletons\$ContactsScreenKt.lambda\$-421824720.<anonymous> (ContactsScreen.kt:1152)")
      }
      Text_Nvy7gAk(
        "Cancel",
        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
        composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each getter returns its stored block unchanged, so every caller and every recomposition
   * receive the same object.
   */
  fun `getLambda$_1075591568$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `_lambda$_1075591568`
  }

  fun `getLambda$_421824720$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `_lambda$_421824720`
  }

  fun `getLambda$1543228555$app`(): Function2<Composer, Int, Unit> {
    return `lambda$1543228555`
  }

  fun `getLambda$207854826$app`(): Function2<Composer, Int, Unit> {
    return `lambda$207854826`
  }

  fun `getLambda$581171206$app`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda$581171206`
  }
}
