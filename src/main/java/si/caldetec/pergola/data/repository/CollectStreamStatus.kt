package si.caldetec.pergola.data.repository

internal suspend fun EntityRepositoryImpl.collectStreamStatus(siteId: String) {
    // A new collector starts disconnected, so the first CONNECTED status also triggers a refresh.
    cloudStreamClient.status.collect(StreamStatusCollector(this, siteId))
}
