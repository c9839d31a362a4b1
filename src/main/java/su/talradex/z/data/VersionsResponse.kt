/*
 * Wraps the VersionDto entries, and a missing versions key decodes to an empty list.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionsResponse(
    val versions: List<VersionDto> = emptyList(),
)
