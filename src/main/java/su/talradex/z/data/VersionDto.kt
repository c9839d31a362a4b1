/*
 * Describes one release entry that kotlinx.serialization can decode.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults, so an entry without platform decodes as windows.
 */
@Serializable
data class VersionDto(
    val id: String,
    val version: String,
    val platform: String = "windows",
    val changelog: String = "",
    val forceUpdate: Boolean = false,
    val fileName: String = "",
    val fileSize: Long = 0,
)
