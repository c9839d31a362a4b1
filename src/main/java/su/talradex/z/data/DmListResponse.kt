/*
 * Wraps a list of DmPeerDto entries; a missing dms key decodes as empty.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class DmListResponse(
    val dms: List<DmPeerDto> = emptyList(),
)
