package si.caldetec.pergola.feature.sites

/**
 * Maps every item to a null key, so no item gets its own key.
 */
internal object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
