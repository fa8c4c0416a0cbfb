/*
 * Maps a list index to the key of the item at that position, using the supplied selector.
 */
package si.caldetec.pergola.feature.sites

internal class ItemsKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
