/*
 * Serializable login and password with an optional TOTP code, which defaults to null when omitted.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(val login: String, val password: String, val totpCode: String? = null)
