/*
 * Serializable holder of an optional error string, null when the field is absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val error: String? = null)
