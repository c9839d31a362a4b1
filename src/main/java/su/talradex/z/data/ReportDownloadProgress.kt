/*
 * Passes a byte-count snapshot to onBytes, and calls onProgress only when totalSnap is positive.
 */
package su.talradex.z.data

internal fun reportDownloadProgress(
    onBytes: (done: Long, total: Long) -> Unit,
    readSnap: Long,
    totalSnap: Long,
    onProgress: (Float) -> Unit,
    fracSnap: Float,
) {
    onBytes(readSnap, totalSnap)
    if (totalSnap > 0L) onProgress(fracSnap)
}
