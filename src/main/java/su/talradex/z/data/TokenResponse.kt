package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Ответ входа и обновления токенов; needTotp просит второй шаг. */
@Serializable
data class TokenResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val needTotp: Boolean? = null,
    val error: String? = null,
)
