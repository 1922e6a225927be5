package ai.dalravex.companion.ui.screens

import android.text.format.DateFormat

/**
 * The local wall-clock time of an epoch-millisecond timestamp, e.g. "14:05:09". Seconds are kept
 * because logs and setup output are refreshed within the same minute.
 */
internal fun formatClockTime(epochMillis: Long): String =
    DateFormat.format("HH:mm:ss", epochMillis).toString()
