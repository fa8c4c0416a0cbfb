package si.caldetec.pergola.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Keep this single delegate, because two DataStores on one file are not allowed.
 */
private val Context.localDevicesStore: DataStore<Preferences> by preferencesDataStore(
    name = "pergola_local_devices"
)
