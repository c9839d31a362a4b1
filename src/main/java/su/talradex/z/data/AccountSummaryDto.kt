/*
 * Account summary; email may be missing, balance defaults to zero.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountSummaryDto(
    val id: String,
    val username: String,
    val email: String? = null,
    val balance: Int = 0,
)
