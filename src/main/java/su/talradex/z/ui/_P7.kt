package su.talradex.z.ui

// Temporary placeholder: issue 7 replaces this file.
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.*

@Composable fun ProfileEditScreen(vm: ZViewModel, onBack: () -> Unit) {}
@Composable fun ThemeScreen(vm: ZViewModel, theme: ThemeUiState, onThemeChange: (ThemeUiState) -> Unit) {}
