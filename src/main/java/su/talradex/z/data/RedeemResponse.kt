/*
 * Redeem reply model; each field defaults to null, so any key missing from the payload decodes as
 * null.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val balance: Int? = null,
    val amountZc: Int? = null,
    val label: String? = null,
    val game: LauncherGame? = null
)
