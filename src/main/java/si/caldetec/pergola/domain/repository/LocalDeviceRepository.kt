package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.LocalDevice

/** Registry of controllers known on the local network. */
interface LocalDeviceRepository {
    /** Known controllers; emits updates as they change. */
    val devices: Flow<List<LocalDevice>>

    suspend fun upsert(device: LocalDevice)
    suspend fun remove(id: String)

    /** Remove [oldId], then upsert [device] — re-keys a registry row. */
    suspend fun replace(oldId: String, device: LocalDevice) {
        // Remove runs first so that when oldId equals device's id, the upsert adds the row back
        // instead of the remove deleting it.
        remove(oldId)
        upsert(device)
    }

    /** Lookup by id; null when unknown. */
    suspend fun get(id: String): LocalDevice?
}
