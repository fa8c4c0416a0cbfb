package si.caldetec.pergola.domain.transport

import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.LocalDevice

/**
 * Builds the controller cards: one card per local-registry controller, each matched to at most one
 * row of the signed-in account, followed by a cloud-only card for every account row that no local
 * card claimed.
 *
 * Hardware matching runs on the [ControllerIdentity.hwKey], the canonical hardware identity, so cards
 * dedup even when the local row, the discovery, and the cloud row name the controller differently.
 *
 * Rules enforcing "one device, however it appears":
 *   1. Every local card claims at most ONE cloud row ([claimed]); a row already claimed leaves the
 *      later card local-only.
 *   2. The hardware-key fallback adopts an account row only when exactly one account row carries the
 *      key and exactly one local card carries it too.
 */
fun mergeAccountControllers(
    local: List<LocalDevice>,
    discovered: List<DiscoveredController>,
    account: List<Device>,
): List<ControllerCard> {
    // The discovered controller that is this local row: same id first, else the same non-blank host.
    fun seenAs(dev: LocalDevice): DiscoveredController? =
        discovered.firstOrNull { it.id == dev.id }
            ?: if (dev.host.isNotBlank()) discovered.firstOrNull { it.host == dev.host } else null

    // The local row's hardware key: reduced from its registry id, else taken from its discovery.
    fun keyOf(dev: LocalDevice): String? =
        ControllerIdentity.hwKey(dev.id)
            ?: seenAs(dev)?.hwKey

    // No account (signed out / pre-login) → local-only cards, nothing to reconcile against.
    if (account.isEmpty()) return local.map { ControllerCard(it) }
    // associateBy keeps the last row, so if two account rows share a deviceId only the later one
    // can be matched by id.
    val cloudById = account.associateBy { it.deviceId }

    // How many local cards carry each hardware key; the fallback only fires for a key backed by
    // exactly one card.
    val entryKeys = local.mapNotNull { keyOf(it) }
    // Local keys [A, A, B] give {A=2, B=1}, so only B may use the hardware-key fallback.
    val keyOccurs = entryKeys.groupingBy { it }.eachCount()

    // Account rows indexed by the hardware key of their serial, for the fallback below. Rows whose
    // serial doesn't reduce share the null key, which no local card ever looks up.
    val accountByKey = mutableMapOf<String?, MutableList<Device>>()
    // If two account rows reduce to the same key K, that key's list has two rows, so
    // singleOrNull() is null and neither is adopted by key.
    for (c in account) accountByKey.getOrPut(ControllerIdentity.hwKey(c.serial)) { mutableListOf() } += c

    // Holds the deviceIds already given to a card. add() returning false is how a second claim on
    // a row is detected.
    val claimed = mutableSetOf<String>()
    val cards = local.map { dev ->
        val seen = seenAs(dev)
        // A blank reported id counts as not reported, so steps 2 and 3 still run. A non-blank id
        // missing from the account gives no match at all.
        val reportedCloudId = seen?.reportedCloudId?.takeUnless { it.isBlank() }
        // 1. The cloud row the controller itself reported; when it reports one, nothing else is tried.
        val match: Device? = if (reportedCloudId != null) cloudById[reportedCloudId]
            // 2. The cloudId stored on the local row.
            else dev.cloudId?.let { cloudById[it] }
                // 3. Last resort: the same hardware key on exactly one account row and one local card.
                ?: keyOf(dev)?.let { key ->
                    accountByKey[key]?.singleOrNull()?.takeIf { keyOccurs[key] == 1 }
                }
        // Local rows are processed in list order, so the earliest card wins a contested account
        // row.
        if (match != null && claimed.add(match.deviceId)) ControllerCard(dev, match)
        // The row was already claimed by another card — show this one local-only rather than put its
        // entities in two cards.
        else ControllerCard(dev)
    }
    // Account rows no local card claimed become cloud-only cards with a stand-in local row.
    val cloudOnly = account.filter { it.deviceId !in claimed }.map {
        // The account deviceId is used as both id and cloudId, so the card's id is the account id.
        ControllerCard(LocalDevice(it.deviceId, it.name, cloudId = it.deviceId), it, cloudOnly = true)
    }
    // Local cards come first in input order, then cloud-only cards in account order.
    return cards + cloudOnly
}
