/*
 * Stores one ChatReadState in private SharedPreferences, one key per field; load restores it,
 * defaulting absent keys to false, 0 or empty.
 */
package ai.dalravex.companion.ui

import android.content.Context

private const val KEY_INITIALIZED = "initialized"

private const val KEY_SEEN_ENTRIES = "seen_entries"

private const val KEY_SOCIAL_READ_ENTRIES = "social_read_entries"

private const val KEY_SHOW_TOKEN_USAGE = "show_token_usage"

private const val CHAT_READ_PREFS = "chat_read_state"

class ChatReadStateStore(context: Context) {
  /**
   * The application context keeps the store from holding on to a shorter-lived caller context.
   */
  private val prefs =
    context.applicationContext.getSharedPreferences(CHAT_READ_PREFS, Context.MODE_PRIVATE)

  fun load(): ChatReadState {
    // String sets have no order, so both lists are sorted to give a stable order.
    val seen = prefs.getStringSet(KEY_SEEN_ENTRIES, emptySet())?.toList()?.sorted().orEmpty()
    val social =
      prefs.getStringSet(KEY_SOCIAL_READ_ENTRIES, emptySet())?.toList()?.sorted().orEmpty()
    return ChatReadState(
      initialized = prefs.getBoolean(KEY_INITIALIZED, false),
      baselineAt = prefs.getLong("baseline_at", 0L),
      seenEntries = seen,
      socialReadEntries = social,
      showTokenUsage = prefs.getBoolean(KEY_SHOW_TOKEN_USAGE, false),
    )
  }

  /**
   * Lists are saved as sets, so duplicates and order are dropped: ["b","a","a"] loads back as
   * ["a","b"]. apply returns at once and writes to disk in the background.
   */
  fun save(state: ChatReadState) {
    prefs
      .edit()
      .putBoolean(KEY_INITIALIZED, state.initialized)
      .putLong("baseline_at", state.baselineAt)
      .putStringSet(KEY_SEEN_ENTRIES, state.seenEntries.toSet())
      .putStringSet(KEY_SOCIAL_READ_ENTRIES, state.socialReadEntries.toSet())
      .putBoolean(KEY_SHOW_TOKEN_USAGE, state.showTokenUsage)
      .apply()
  }
}
