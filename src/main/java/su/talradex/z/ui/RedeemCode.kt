/*
 * Redeems the trimmed code through the API and writes the outcome to redeemMsg; only on success
 * does it clear the code and reload account, transactions and language.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.AccountSummaryDto
import su.talradex.z.data.WalletTxDto

internal suspend fun redeemCode(
    vm: ZViewModel,
    code: MutableState<String>,
    redeemMsg: MutableState<String>,
    scope: CoroutineScope,
    account: MutableState<AccountSummaryDto?>,
    txs: MutableState<List<WalletTxDto>>,
    language: MutableState<String>,
) {
    val r = vm.api.redeem(code.value.trim())
    // A non-null error is shown and ends the call; the success branch runs only when error is
    // null.
    r.error?.let { redeemMsg.value = it }
        ?: run {
            redeemMsg.value = buildString {
                append("Ок")
                // The amount is added only when positive, e.g. 50 gives "Ок · +50 ₽".
                r.amountZc?.takeIf { it > 0 }?.let { append(" · +$it ₽") }
                r.game?.title?.let { append(" · $it") }
            }
            code.value = ""
            reload(scope, vm, account, txs, language)
        }
}
