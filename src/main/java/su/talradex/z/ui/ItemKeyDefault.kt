package su.talradex.z.ui

/**
 * Shared singleton that yields a null key for any item.
 */
private object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
