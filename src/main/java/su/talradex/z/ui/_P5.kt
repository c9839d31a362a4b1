package su.talradex.z.ui

// Temporary placeholder: issue 5 replaces this file.
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.*

@Composable fun LibraryScreen(vm: ZViewModel, onOpenGame: (String) -> Unit) {}
@Composable fun GameScreen(vm: ZViewModel, slug: String, onClose: () -> Unit) {}
