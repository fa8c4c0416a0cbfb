package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import si.caldetec.pergola.domain.model.Site

internal class SiteItemContent(
    private val items: List<Site>,
    private val onOpenSite: (siteId: String, siteName: String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within the items list captured at construction, or this throws.
        val site = items[index]
        SiteRow(site = site, onClick = { onOpenSite(site.id, site.name) })
    }
}
