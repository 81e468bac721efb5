package ai.nordaza.mobile.ui.theme

import ai.nordaza.mobile.R
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Montserrat in weights regular/medium/bold -> 400/500/700.
val NordazaMontserrat = FontFamily(
    Font(R.font.montserrat_regular, FontWeight(400)),
    Font(R.font.montserrat_medium, FontWeight(500)),
    Font(R.font.montserrat_bold, FontWeight(700)),
)

// Full Material 3 type-scale override.
// Sizes, line heights and letter spacing in sp.
val NordazaTypography = Typography(
    // Display — bold.
    displayLarge = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 57.sp, lineHeight = 64.sp, letterSpacing = (-0.25).sp),
    displayMedium = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 45.sp, lineHeight = 52.sp, letterSpacing = 0.sp),
    displaySmall = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 36.sp, lineHeight = 44.sp, letterSpacing = 0.sp),

    // Headline — bold.
    headlineLarge = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 32.sp, lineHeight = 40.sp, letterSpacing = 0.sp),
    headlineMedium = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 28.sp, lineHeight = 36.sp, letterSpacing = 0.sp),
    headlineSmall = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(700), fontSize = 24.sp, lineHeight = 32.sp, letterSpacing = 0.sp),

    // Title — medium.
    titleLarge = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.1.sp),
    titleSmall = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp),

    // Body — regular.
    bodyLarge = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(400), fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.15.sp),
    bodyMedium = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(400), fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.25.sp),
    bodySmall = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(400), fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.4.sp),

    // Label — medium.
    labelLarge = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp),
    labelMedium = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.5.sp),
    labelSmall = TextStyle(fontFamily = NordazaMontserrat, fontWeight = FontWeight(500), fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.5.sp),
)
