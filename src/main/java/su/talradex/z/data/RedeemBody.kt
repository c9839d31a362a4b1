package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Тело запроса для погашения кода. */
@Serializable
data class RedeemBody(val code: String)
