package si.caldetec.pergola.domain.model

/**
 * The hardware key that identifies one controller, independent of how it is
 * addressed (BLE name or mDNS id). mDNS ids carry the hardware id as the
 * last 4 hex digits and BLE names end with the same 4 hex digits, so "same
 * physical controller" is "same hardware key".
 */
object ControllerIdentity {

    private val BLE_NAME = Regex("^MP-Pergola-([0-9A-Fa-f]{4})$", RegexOption.IGNORE_CASE)
    private val MDNS_ID = Regex("^[0-9A-Fa-f]{6}$")

    /**
     * The hardware key of [idOrName]: the last 4 hex digits (lowercase) when
     * the id is a BLE name (`MP-Pergola-C21C`) or a short mDNS hex id
     * (`C21C11`); null when the id carries no hardware identity. Tolerates
     * surrounding whitespace.
     */
    fun hwKey(idOrName: String?): String? {
        // Null becomes empty, which matches neither pattern, so the result is null.
        val id = idOrName?.trim().orEmpty()
        // The BLE form is tried first; "MP-Pergola-C21C" gives "c21c".
        BLE_NAME.matchEntire(id)?.let { return it.groupValues[1].lowercase() }
        // Six-hex mDNS id keeps its last 4 digits, e.g. "ABCDEF" gives "cdef".
        if (MDNS_ID.matches(id)) return id.takeLast(4).lowercase()
        return null
    }

    /** Is [id] a BLE advertising name (`MP-Pergola-XXXX`)? */
    fun isBleName(id: String?): Boolean = BLE_NAME.matches(id?.trim().orEmpty())

    /**
     * Do two addressings ([a], [b]) refer to the SAME controller?
     * Exact match first, then hardware-key comparison.
     * Null/blank inputs never match.
     */
    fun same(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        if (a == b) return true
        // Bail out when a has no key, so two ids that both lack one never match through null ==
        // null.
        val ka = hwKey(a) ?: return false
        return ka == hwKey(b)
    }
}
