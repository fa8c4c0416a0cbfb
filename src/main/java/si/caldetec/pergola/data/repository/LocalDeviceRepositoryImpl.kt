/*
 * Keeps the user's locally added devices as one JSON array under a single key in a Preferences
 * DataStore. Each write is a read-modify-write inside DataStore's edit: it decodes the stored
 * list, changes it by device id and encodes it back. Readers observe the list through the devices
 * flow, which decodes it again on every store change, and get reads one snapshot of that flow.
 * StoredDevice is the serialized shape, copied to and from LocalDevice field by field.
 */
package si.caldetec.pergola.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.repository.LocalDeviceRepository

/**
 * The delegate creates this DataStore once and returns the same instance on every access.
 */
private val Context.localDevicesStore: DataStore<Preferences> by preferencesDataStore(
    name = "pergola_local_devices"
)

@Singleton
class LocalDeviceRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : LocalDeviceRepository {

    @Serializable
    private data class StoredDevice(
        val id: String,
        val name: String,
        // Optional when decoding; missing entries fall back to these defaults.
        val host: String = "",
        val ssid: String = "",
        val password: String? = null,
        val addedAtEpochMs: Long = 0L,
        val cloudId: String? = null,
    )

    // ignoreUnknownKeys lets stored JSON with fields that StoredDevice lacks still decode.
    private val json = Json { ignoreUnknownKeys = true }
    private val key = stringPreferencesKey("devices_json")
    private val listSerializer = ListSerializer(StoredDevice.serializer())

    override val devices: Flow<List<LocalDevice>> =
        context.localDevicesStore.data.map { prefs -> decode(prefs[key]) }

    override suspend fun upsert(device: LocalDevice) {
        context.localDevicesStore.edit { prefs ->
            val list = decode(prefs[key]).associateBy { it.id }.toMutableMap()
            list[device.id] = device
            prefs[key] = json.encodeToString(listSerializer, list.values.map { it.toStored() })
        }
    }

    override suspend fun remove(id: String) {
        context.localDevicesStore.edit { prefs ->
            val list = decode(prefs[key]).filterNot { it.id == id }
            prefs[key] = json.encodeToString(listSerializer, list.map { it.toStored() })
        }
    }

    // oldId is dropped before device is inserted under its own id. If device.id matches another
    // stored entry, that entry is overwritten.
    override suspend fun replace(oldId: String, device: LocalDevice) {
        context.localDevicesStore.edit { prefs ->
            val list = decode(prefs[key])
                .filterNot { it.id == oldId }
                .associateBy { it.id }
                .toMutableMap()
            list[device.id] = device
            prefs[key] = json.encodeToString(listSerializer, list.values.map { it.toStored() })
        }
    }

    override suspend fun get(id: String): LocalDevice? {
        // Takes the current snapshot only, so an unknown id or an unreadable store gives null.
        return devices.first().firstOrNull { it.id == id }
    }

    private fun decode(raw: String?): List<LocalDevice> {
        // A missing or blank value means no devices, and malformed JSON caught by runCatching also
        // reads as an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(listSerializer, raw).map { it.toDomain() }
        }.getOrDefault(emptyList())
    }

    private fun StoredDevice.toDomain(): LocalDevice =
        LocalDevice(
            id = id,
            name = name,
            host = host,
            ssid = ssid,
            password = password,
            addedAtEpochMs = addedAtEpochMs,
            cloudId = cloudId,
        )

    private fun LocalDevice.toStored(): StoredDevice =
        StoredDevice(
            id = id,
            name = name,
            host = host,
            ssid = ssid,
            password = password,
            addedAtEpochMs = addedAtEpochMs,
            cloudId = cloudId,
        )
}
