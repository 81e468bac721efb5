/*
 * Applies the app's Material 3 theme by handing MaterialTheme a light color scheme read from color
 * resources, the NordazaShapes slots and NordazaTypography. NordazaTheme is the public entry
 * point, and nordazaColorScheme is private, so it is reached only through it. The scheme is built
 * with colorResource, which reads the current Context's resources, so it must run during
 * composition and is rebuilt whenever NordazaTheme recomposes. Shapes and typography are top-level
 * vals, created once and shared by every call.
 */
package ai.nordaza.mobile.ui.theme

import ai.nordaza.mobile.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

/**
 * Wrap each screen's root in this; composables placed outside it get MaterialTheme's built-in
 * default colors, shapes and fonts rather than these.
 */
@Composable
fun NordazaTheme(content: @Composable () -> Unit) {
    // MaterialTheme publishes the three values through composition locals, so content reads them
    // at any depth as MaterialTheme.colorScheme, shapes and typography; a nested MaterialTheme
    // inside content overrides them only for its own subtree.
    MaterialTheme(
        colorScheme = nordazaColorScheme(),
        shapes = NordazaShapes,
        typography = NordazaTypography,
        content = content,
    )
}

// Light-only scheme; there is no dark scheme and no isSystemInDarkTheme switch.
// All colors come from the @color/metro_* resources.
@Composable
private fun nordazaColorScheme() = lightColorScheme(
    // Primary role -> Biscay.
    primary = colorResource(R.color.metro_biscay_950_brand),
    onPrimary = colorResource(R.color.metro_shade_01),
    primaryContainer = colorResource(R.color.metro_biscay_100),
    onPrimaryContainer = colorResource(R.color.metro_biscay_950_brand),
    inversePrimary = colorResource(R.color.metro_biscay_300),

    // Secondary role -> Carrot Orange.
    secondary = colorResource(R.color.metro_carrot_orange_500_brand),
    onSecondary = colorResource(R.color.metro_shade_01),
    secondaryContainer = colorResource(R.color.metro_carrot_orange_100),
    onSecondaryContainer = colorResource(R.color.metro_carrot_orange_900),

    // Tertiary role -> Purple Heart.
    tertiary = colorResource(R.color.metro_purple_heart_600),
    onTertiary = colorResource(R.color.metro_shade_01),
    tertiaryContainer = colorResource(R.color.metro_purple_heart_100),
    onTertiaryContainer = colorResource(R.color.metro_purple_heart_950),

    // Surfaces, error, outline, and inverse roles.
    background = colorResource(R.color.metro_shade_01),
    onBackground = colorResource(R.color.metro_shade_02),
    surface = colorResource(R.color.metro_shade_01),
    onSurface = colorResource(R.color.metro_shade_02),
    surfaceVariant = colorResource(R.color.metro_neutral_02),
    onSurfaceVariant = colorResource(R.color.metro_neutral_08),
    surfaceTint = colorResource(R.color.metro_biscay_950_brand),
    inverseSurface = colorResource(R.color.metro_black_800),
    inverseOnSurface = colorResource(R.color.metro_black_50),

    error = colorResource(R.color.metro_error_02),
    onError = colorResource(R.color.metro_shade_01),
    errorContainer = colorResource(R.color.metro_error_01),
    onErrorContainer = colorResource(R.color.metro_error_02),

    outline = colorResource(R.color.metro_neutral_07),
    outlineVariant = colorResource(R.color.metro_neutral_03),
    scrim = colorResource(R.color.metro_black_950),

    // Tonal-elevation surface family.
    surfaceBright = colorResource(R.color.metro_shade_01),
    surfaceDim = colorResource(R.color.metro_black_200),
    surfaceContainerLowest = colorResource(R.color.metro_shade_01),
    surfaceContainerLow = colorResource(R.color.metro_black_50),
    surfaceContainer = colorResource(R.color.metro_neutral_02),
    surfaceContainerHigh = colorResource(R.color.metro_neutral_03),
    surfaceContainerHighest = colorResource(R.color.metro_black_200),
)
