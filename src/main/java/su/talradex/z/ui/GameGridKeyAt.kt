/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package su.talradex.z.ui

internal class GameGridKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
