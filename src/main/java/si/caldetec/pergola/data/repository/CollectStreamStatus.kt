package si.caldetec.pergola.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun EntityRepositoryImpl.collectStreamStatus(siteId: String) {
    // A fresh BooleanRef starts false, so the first CONNECTED status also triggers a refresh.
    cloudStreamClient.status.collect(StreamStatusCollector(Ref.BooleanRef(), this, siteId))
}
