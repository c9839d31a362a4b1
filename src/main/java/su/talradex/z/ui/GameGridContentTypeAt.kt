/*
 * Maps a grid index to its item's content type; the index must be within items.
 */
package su.talradex.z.ui

internal class GameGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
