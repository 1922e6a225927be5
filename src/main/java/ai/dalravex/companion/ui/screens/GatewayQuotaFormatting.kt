/*
 * Formats gateway usage counts and timestamps for display. Counts are clamped at zero and grouped
 * for the locale. Cache usage adds a rounded share of input tokens. Timestamps parsed as ISO
 * instants render as a localized medium date with short time.
 */
package ai.dalravex.companion.ui.screens

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

internal fun formatGatewayCount(
    count: Long,
    locale: Locale = Locale.getDefault(),
): String {
    // Negative counts render as 0 instead of with a minus sign.
    return NumberFormat.getIntegerInstance(locale).format(count.coerceAtLeast(0))
}

internal fun formatGatewayCacheUsage(
    cachedTokens: Long,
    inputTokens: Long,
    locale: Locale = Locale.getDefault(),
): String {
    val safeCachedTokens = cachedTokens.coerceAtLeast(0)
    val safeInputTokens = inputTokens.coerceAtLeast(0)
    val formattedCachedTokens = formatGatewayCount(safeCachedTokens, locale)
    // With zero input tokens there is no base for a share, so the percentage is left out instead
    // of dividing by zero.
    if (safeInputTokens == 0L) {
        return "$formattedCachedTokens cached"
    }
    // Cached tokens are capped at the input count, so the share stays at or below 100; e.g. 1234
    // cached of 5000 input gives 24.68, which rounds to 25.
    val percentage = ((safeCachedTokens.coerceAtMost(safeInputTokens) * 100.0) / safeInputTokens)
        .roundToInt()
        .coerceIn(0, 100)
    return "$formattedCachedTokens cached ($percentage% of input)"
}

internal fun formatGatewayTimestamp(
    value: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    val raw = value.trim()
    if (raw.isBlank()) {
        return ""
    }
    // Text that is not an ISO-8601 instant is returned trimmed but otherwise unchanged.
    val instant = runCatching { Instant.parse(raw) }.getOrNull() ?: return raw
    // Non-breaking and narrow no-break spaces from the localized pattern become plain spaces.
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .withZone(zoneId)
        .format(instant)
        .replace('\u00A0', ' ')
        .replace('\u202F', ' ')
}
