/*
 * Holds a clock time for comparison against an expected value.
 */
package ai.dalravex.companion.runtime.local

internal data class VisibleTimeValue(
    val hour: Int,
    val minute: Int,
    val period: String?,
) {
    fun matchesExpected(expected: VisibleTimeValue): Boolean {
        // A null expected period accepts any period here.
        return hour == expected.hour &&
            minute == expected.minute &&
            (expected.period == null || period == expected.period)
    }
}
