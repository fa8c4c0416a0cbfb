package si.caldetec.pergola.feature.sites

import android.content.Context
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import kotlin.text.Regex
import kotlin.text.RegexOption

// Names that only echo an id, such as "ep2" or "#0".
private val ID_AS_NAME = Regex("^(ep|#)\\d+$", RegexOption.IGNORE_CASE)

/** True when [Entity.name] is empty, an "ep2"/"#0" echo of the id, or just repeats the object id —
 *  i.e. there is no real user-given name to show. */
fun Entity.isUnnamed(): Boolean {
    val n = name.trim()
    return n.isEmpty() || n.equals(objectId, ignoreCase = true) || ID_AS_NAME.matches(n)
}

/**
 * Replace generic/empty entity names with a friendly "<Type> <n>", numbered separately for each
 * device and class. Entities that already carry a real name are kept as they are; if none is
 * unnamed, the list itself is returned. Names are localized via [context].
 */
fun List<Entity>.withFriendlyNames(context: Context): List<Entity> {
    // With nothing to rename, the same list instance is returned without copying.
    if (isEmpty() || none { it.isUnnamed() }) return this

    // Number unnamed entities per (device, class) in numeric uid order; non-numeric uids last.
    val ordinals = HashMap<Any, Int>()
    // Example: unnamed shades with uids "3", "1" and "x" on one device get ordinals 2, 1 and 3.
    filter { it.isUnnamed() }
        .groupBy { it.deviceId to it.deviceClass }
        .values.forEach { siblings ->
            siblings.sortedBy { it.uid?.toIntOrNull() ?: Int.MAX_VALUE }
                .forEachIndexed { i, e -> ordinals[e.eid] = i + 1 }
        }

    // Entities without an ordinal already have a real name and pass through unchanged.
    return map { e ->
        val n = ordinals[e.eid] ?: return@map e
        val base = context.getString(
            when (e.deviceClass) {
                DeviceClass.SHADE -> R.string.device_shade
                DeviceClass.ROOF_AWNING -> R.string.device_roof
                // Lights use led_default_name here, not the device_led label that EndpointType
                // uses.
                DeviceClass.LIGHT -> R.string.led_default_name
                DeviceClass.UNKNOWN -> R.string.device_generic
            },
        )
        // The first sibling gets the bare name, e.g. "Shade", then "Shade 2".
        e.copy(name = if (n == 1) base else "$base $n")
    }
}
