/*
 * Maps a list index to the content type of the item at that position, using the supplied selector.
 */
package si.caldetec.pergola.feature.sites

internal class ItemsContentTypeLookup<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
