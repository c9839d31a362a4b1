/*
 * Serializable wrapper for a single PublicUser; a missing user field decodes as null.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: PublicUser? = null)
