package su.talradex.z.ui

// Temporary placeholder: issue 6 replaces this file.
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.*

@Composable fun AccountScreen(vm: ZViewModel, onLogout: () -> Unit, onEditProfile: () -> Unit) {}
object UpdateChecker {
    fun compareSemver(a: String, b: String): Int = TODO()
    suspend fun downloadAndPrompt(context: Context, api: ZApi, response: AndroidLatestResponse, onProgress: (Float) -> Unit, onBytes: (Long, Long) -> Unit): Result<File> = TODO()
}
internal fun reload(scope: CoroutineScope, vm: ZViewModel, account: MutableState<AccountSummaryDto?>, txs: MutableState<List<WalletTxDto>>, language: MutableState<String>) {}
