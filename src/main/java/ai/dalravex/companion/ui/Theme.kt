/*
 * Builds the app's only theme, which is a light Material 3 theme. A fixed green-and-violet color
 * scheme is defined once at file level. The composable wrapper reads the typography already in
 * scope and overrides size, line height and letter spacing for ten text styles. It then passes the
 * colors and type to MaterialTheme around the caller's content. There is no dark scheme, so these
 * colors apply whatever the system setting.
 */
package ai.dalravex.companion.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles left out here, such as onSecondary or onBackground, fall back to lightColorScheme
 * defaults, so a new primary or background color may need its matching on-color set here too.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0F8068),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5F4EA),
    onPrimaryContainer = Color(0xFF06382E),
    secondary = Color(0xFF7366D6),
    secondaryContainer = Color(0xFFE8E5FF),
    onSecondaryContainer = Color(0xFF24175C),
    tertiary = Color(0xFF20B892),
    tertiaryContainer = Color(0xFFC9F6E8),
    onTertiaryContainer = Color(0xFF06382E),
    background = Color(0xFFEFFAF5),
    surface = Color(0xFFFCFFFD),
    onSurface = Color(0xFF10201B),
    surfaceVariant = Color(0xFFDDEFE8),
    onSurfaceVariant = Color(0xFF465B54),
    error = Color(0xFFB3261E),
    outline = Color(0xFF789088),
    outlineVariant = Color(0xFFC8DAD3),
)

@Composable
fun ClawCompanionTheme(content: @Composable () -> Unit) {
    // The enclosing typography is the base, and only the listed fields of each style are replaced,
    // so font families and any unlisted styles carry through unchanged.
    val typography = MaterialTheme.typography
    // Every overridden style sets letterSpacing to 0.sp. Line height runs between 1.25 and about
    // 1.47 times the font size: headlineSmall is 24 sp with 30 sp lines, and bodyMedium is 15 sp
    // with 22 sp lines. Styles not listed, such as the display styles, keep their inherited
    // values.
    MaterialTheme(
        colorScheme = LightColors,
        typography = typography.copy(
            headlineSmall = typography.headlineSmall.copy(
                fontSize = 24.sp,
                lineHeight = 30.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            ),
            titleLarge = typography.titleLarge.copy(
                fontSize = 21.sp,
                lineHeight = 27.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            ),
            titleMedium = typography.titleMedium.copy(
                fontSize = 17.sp,
                lineHeight = 23.sp,
                letterSpacing = 0.sp,
            ),
            titleSmall = typography.titleSmall.copy(
                fontSize = 15.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            ),
            bodyLarge = typography.bodyLarge.copy(
                fontSize = 16.sp,
                lineHeight = 23.sp,
                letterSpacing = 0.sp,
            ),
            bodyMedium = typography.bodyMedium.copy(
                fontSize = 15.sp,
                lineHeight = 22.sp,
                letterSpacing = 0.sp,
            ),
            bodySmall = typography.bodySmall.copy(
                fontSize = 13.sp,
                lineHeight = 18.sp,
                letterSpacing = 0.sp,
            ),
            labelLarge = typography.labelLarge.copy(
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp,
            ),
            labelMedium = typography.labelMedium.copy(
                fontSize = 13.sp,
                lineHeight = 18.sp,
                letterSpacing = 0.sp,
            ),
            labelSmall = typography.labelSmall.copy(
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.sp,
            ),
        ),
        content = content,
    )
}
