/*
 * Serializable request body that carries a single slug string.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class SlugBody(val slug: String)
