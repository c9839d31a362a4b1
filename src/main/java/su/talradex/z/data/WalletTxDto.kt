/*
 * Serializable wallet transaction record: only id must be present when decoding, and other fields
 * default when absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletTxDto(
    val id: String,
    val amount: Int = 0,
    val kind: String? = null,
    val note: String? = null,
    val createdAt: String = "",
)
