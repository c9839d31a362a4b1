/*
 * Serializable partial profile update; every field defaults to null, so callers set only the
 * fields they change.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePatchBody(
    val displayName: String? = null,
    val profileSlug: String? = null,
    val bio: String? = null,
    val statusText: String? = null,
    val presenceStatus: String? = null,
)
