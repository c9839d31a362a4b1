package su.talradex.z.data

import kotlinx.serialization.Serializable

/** SSO-сессия для передачи в игру. */
@Serializable
data class LauncherSessionResponse(
    val accessToken: String? = null,
    val error: String? = null,
)
