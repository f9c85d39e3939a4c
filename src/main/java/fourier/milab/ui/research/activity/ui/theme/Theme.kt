/*
 * Builds the app's Material 3 theme: AndroidTheme picks a color scheme, either a system dynamic
 * one on Android 12+ when requested or one of two fixed blue schemes, and wraps content in
 * MaterialTheme with AppTypography. All text styles use the VagRounded family, whose four fonts
 * cover Light, Thin, Bold and Black weights. The Typography extension properties ignore their
 * receiver and build a new style on every read.
 */
package fourier.milab.ui.research.activity.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fourier.milab.ui.R

/**
 * Dark scheme sets only the three accent roles; all other roles keep darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
	primary = BlueMid,
	secondary = BlueLight,
	tertiary = BlueDark,
)

/**
 * Unlike the dark scheme, this also overrides the background.
 */
private val LightColorScheme = lightColorScheme(
	primary = BlueMid,
	secondary = BlueLight,
	tertiary = BlueDark,
	background = BackgroundGray, // overall background
)




// Font Family
val VagRounded = FontFamily(
	Font(R.font.vagroundedltpro_light, FontWeight.Light),
	Font(R.font.vagroundedltpro_thin, FontWeight.Thin),
	Font(R.font.vagroundedltpro_bold, FontWeight.Bold),
	Font(R.font.vagroundedltpro_black, FontWeight.Black),
)

// Typography Scale
val AppTypography = Typography(
	// Headers
	titleLarge = TextStyle(
		fontFamily = VagRounded,
		fontWeight = FontWeight.Bold,
		fontSize = 28.sp
	),
	titleMedium = TextStyle(
		fontFamily = VagRounded,
		fontWeight = FontWeight.Bold,
		fontSize = 22.sp
	),
	titleSmall = TextStyle(
		fontFamily = VagRounded,
		fontSize = 18.sp
	),

	// Body
	bodyMedium = TextStyle(
		fontFamily = VagRounded,
		fontSize = 20.sp
	),
	bodySmall = TextStyle(
		fontFamily = VagRounded,
		fontSize = 16.sp
	)
)

// Convenience Accessors
val Typography.titleSmallBold: TextStyle
	get() = TextStyle(
		fontFamily = VagRounded,
		fontWeight = FontWeight.Bold,
		fontSize = 18.sp
	)

val Typography.bodyTiny: TextStyle
	get() = TextStyle(
		fontFamily = VagRounded,
		fontSize = 14.sp
	)

val Typography.bodyTinyTilted: TextStyle
	get() = TextStyle(
		fontFamily = VagRounded,
		fontSize = 14.sp,
		fontStyle = FontStyle.Italic
	)

@Composable
fun AndroidTheme(
	darkTheme: Boolean = false,
	// Dynamic color is available on Android 12+
	dynamicColor: Boolean = false,
	content: @Composable () -> Unit
) {
	val colorScheme = when {
		// Requires both dynamicColor and API level 31 or higher; otherwise the flag is ignored and
		// the fixed schemes apply.
		dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
			val context = LocalContext.current
			if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
		}

		// With both parameters at their false defaults, this reaches else and yields
		// LightColorScheme.
		darkTheme -> DarkColorScheme
		else -> LightColorScheme
	}

	// Only colors and typography are set, so shapes keep MaterialTheme defaults.
	MaterialTheme(
		colorScheme = colorScheme,
		typography = AppTypography,
		content = content
	)
}
