/*
 * Serializable request body whose only field is a required, non-null username string.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable data class OpenDmBody(val username: String)
