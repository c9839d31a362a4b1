/*
 * Chooses the top-level screen (a spinner while a stored session is restored, the sign-in screen,
 * or the main shell) and draws the account theme's background, optional wallpaper and dim overlay
 * behind it. ZAppRoot owns three remembered states (theme, booting, logged-in) and a coroutine
 * scope, and passes them all to ZAppRootContent, whose callbacks write back into them. themeColor
 * turns the theme's color strings into colors, falling back to ThemeUiState defaults.
 */
package su.talradex.z.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's root: boot, sign-in or the shell, over the account theme's background. */
@Composable
fun ZAppRoot(vm: ZViewModel) {
    val scope = rememberCoroutineScope()
    val themeState = remember { mutableStateOf(ThemeUiState()) }
    val bootingState = remember { mutableStateOf(true) }
    val loggedInState = remember { mutableStateOf(false) }
    // Runs once when ZAppRoot enters composition, and booting is cleared only after both
    // restoreSession and any startSession call have returned, so the spinner covers the whole
    // restore.
    LaunchedEffect(Unit) {
        loggedInState.value = vm.api.restoreSession()
        if (loggedInState.value) startSession(vm, themeState)
        bootingState.value = false
    }
    // A fresh ThemeUiState supplies the default, so an unparsable content string such as "#zz"
    // falls back to the default content color.
    val bg = themeColor(themeState.value.content, ThemeUiState().content)
    val accent = themeColor(themeState.value.accent, ThemeUiState().accent)
    // lightUi is true above half luminance; a white background (luminance 1.0) gets a white dim
    // overlay, a black one a black overlay.
    ZAppRootContent(bg, bg.luminance() > 0.5f, scope, vm, themeState, bootingState, accent, loggedInState)
}

/** Parses "#rrggbb"; a string that doesn't parse gives [fallback]. */
internal fun themeColor(value: String, fallback: String): Color =
    Color(runCatching { android.graphics.Color.parseColor(value) }.getOrElse { android.graphics.Color.parseColor(fallback) })

@Composable
private fun ZAppRootContent(
    bg: Color,
    lightUi: Boolean,
    scope: CoroutineScope,
    vm: ZViewModel,
    themeState: MutableState<ThemeUiState>,
    bootingState: MutableState<Boolean>,
    accent: Color,
    loggedInState: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank wallpaper string skips both the image and its overlay; a dim of 0.95 is drawn at
        // alpha 0.9.
        if (themeState.value.wallpaper.isNotBlank()) {
            AsyncImage(
                model = themeState.value.wallpaper,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Dimming overlay over the wallpaper, opacity clamped to a readable range
            Box(
                Modifier
                    .fillMaxSize()
                    .background((if (lightUi) Color.White else Color.Black).copy(alpha = themeState.value.wallpaperDim.coerceIn(0.1f, 0.9f)))
            )
        }

        when {
            // Booting is checked first, so the sign-in screen never appears before the stored
            // session has been tried.
            bootingState.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            // The flag flips at once, so the shell is shown while startSession still runs in the
            // remembered scope.
            !loggedInState.value -> LoginScreen(
                onLoggedIn = {
                    loggedInState.value = true
                    scope.launch { startSession(vm, themeState) }
                },
                backend = vm.api,
            )
            else -> MainShell(
                vm = vm,
                theme = themeState.value,
                onThemeChange = { themeState.value = it },
                onLogout = { scope.launch { signOut(vm, loggedInState) } },
            )
        }
    }
}
