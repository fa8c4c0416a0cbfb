/*
 * Draws each site as one clickable card in a lazy list. SiteItemContent finds the site by its list
 * index and passes it to SiteRow. It wires the click to the supplied callback with that site's id
 * and name. SiteRow puts the name, an optional address and a counts line next to a status dot.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.PergolaCard
import si.caldetec.pergola.designsystem.theme.BrandOk
import si.caldetec.pergola.domain.model.Site

internal class SiteItemContent(
    private val items: List<Site>,
    private val onOpenSite: (siteId: String, siteName: String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index comes from the lazy list and must fall inside items; the click lambda captures
        // this site's id and name.
        val site = items[index]
        SiteRow(site = site, onClick = { onOpenSite(site.id, site.name) })
    }
}

/** One site: its name, address, controller and device counts, and an online dot. */
@Composable
internal fun SiteRow(site: Site, onClick: () -> Unit) {
    // Padding comes before clickable, so the 6 dp vertical gap between cards does not respond to
    // taps.
    PergolaCard(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the status dot leaves free.
            Column(Modifier.weight(1f)) {
                Text(site.name, style = MaterialTheme.typography.titleMedium)
                // A null address adds no line, so the card shrinks to name and counts.
                site.address?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                // Each count is passed twice, once to pick the plural form and once as the format
                // argument. With deviceCount 1 and entityCount 3, the singular controllers phrase
                // and the plural devices phrase are joined by " · ".
                Text(
                    pluralStringResource(R.plurals.site_controllers_count, site.deviceCount, site.deviceCount) + " · " +
                        pluralStringResource(R.plurals.site_devices_count, site.entityCount, site.entityCount),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The dot is BrandOk when the site is online and the theme outline colour otherwise,
            // drawn as a circle.
            Box(Modifier.size(10.dp).background(if (site.online) BrandOk else MaterialTheme.colorScheme.outline, CircleShape))
        }
    }
}
