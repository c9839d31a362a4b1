/*
 * Serializable reply in which channelId and error each decode to null when missing.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable data class OpenDmResponse(val channelId: String? = null, val error: String? = null)
