/*
 * Key function that returns null for every item passed in.
 */
package su.talradex.z.ui

internal object GameGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
