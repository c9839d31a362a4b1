/*
 * Serializable class wrapping one required string field named body.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * With no default value, decoding fails when body is missing.
 */
@Serializable
data class SendMessageBody(val body: String)
