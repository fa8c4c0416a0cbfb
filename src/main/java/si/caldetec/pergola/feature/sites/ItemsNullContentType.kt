package si.caldetec.pergola.feature.sites

/**
 * Maps every item to a null content type, so all items share one type.
 */
internal object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
