package su.talradex.z.ui

import kotlin.coroutines.cancellation.CancellationException

/** runCatching for API calls that lets cancellation through, so a screen that is gone writes no state. */
internal inline fun <T> apiCatching(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) throw it }
