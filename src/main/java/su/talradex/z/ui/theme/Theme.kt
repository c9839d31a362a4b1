/*
 * Wraps content in MaterialTheme with a fixed dark color scheme built from a few private colors,
 * so composables inside ZTheme read these colors.
 */
package su.talradex.z.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val ZContent = Color(0xFF0F0D14)
private val ZPanel = Color(0xFF1C1828)
private val ZAccent = Color(0xFFA855F7)
private val ZMuted = Color(0xFF9CA3AF)

/**
 * Roles not passed here keep darkColorScheme defaults; the outline color is white at about 20
 * percent alpha.
 */
private val scheme = darkColorScheme(
    primary = ZAccent,
    onPrimary = Color.White,
    secondary = Color(0xFF66C0F4),
    background = ZContent,
    onBackground = Color(0xFFF3F4F6),
    surface = ZPanel,
    onSurface = Color(0xFFF3F4F6),
    onSurfaceVariant = ZMuted,
    outline = Color(0x33FFFFFF),
)

@Composable
fun ZTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system theme is.
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
