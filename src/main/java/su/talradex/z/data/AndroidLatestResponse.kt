/*
 * Describes a serializable reply with version, file and download details, plus an optional error
 * text.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to null or zero instead of failing.
 */
@Serializable
data class AndroidLatestResponse(
    val version: String? = null,
    val versionCode: Int = 0,
    val fileName: String? = null,
    val url: String? = null,
    val sizeBytes: Long = 0,
    val error: String? = null,
)
