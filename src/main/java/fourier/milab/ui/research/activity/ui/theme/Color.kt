/*
 * Defines fixed opaque ARGB colors; the three blues set primary, secondary and tertiary in both
 * app schemes, and the gray sets only the light background.
 */
package fourier.milab.ui.research.activity.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)

val BlueLight = Color(0xFF8BD3F5)
val BlueMid = Color(0xFF007DC3)
val BlueDark = Color(0xFF01659D)

val BackgroundGray = Color(0xFFF0F0F0)
