/*
 * Reports the final byte count, then sets progress to 1 when the total is positive, otherwise to
 * 0.
 */
package su.talradex.z.data

import kotlin.jvm.internal.Ref

internal fun reportDownloadTotal(
    onBytes: (done: Long, total: Long) -> Unit,
    readTotal: Ref.LongRef,
    total: Long,
    onProgress: (Float) -> Unit,
) {
    onBytes(readTotal.element, total)
    onProgress(if (total > 0) 1f else 0f)
}
