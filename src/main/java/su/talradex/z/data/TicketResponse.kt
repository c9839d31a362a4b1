/*
 * Holds an optional download URL, error text and version; any field missing from the serialized
 * input is null.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketResponse(
    val downloadUrl: String? = null,
    val error: String? = null,
    val version: VersionDto? = null
)
