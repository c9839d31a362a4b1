/*
 * Serializable wallet balance; absent JSON fields decode as zero balance and "RUB".
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletResponse(
    val balance: Int = 0,
    val currency: String = "RUB",
)
