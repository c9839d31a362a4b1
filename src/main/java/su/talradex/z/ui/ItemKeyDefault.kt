/*
 * A key function that returns null for every item.
 */
package su.talradex.z.ui

private object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
