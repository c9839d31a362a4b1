package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Сводка аккаунта и история кошелька. */
@Serializable
data class AccountResponse(
    val account: AccountSummaryDto? = null,
    val transactions: List<WalletTxDto> = emptyList(),
)
