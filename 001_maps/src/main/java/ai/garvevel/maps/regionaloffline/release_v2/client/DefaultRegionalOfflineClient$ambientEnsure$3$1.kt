package ai.garvevel.maps.regionaloffline.release_v2.client

import kotlinx.coroutines.CoroutineScope

/**
 * Resyncs the tile paths after an ambient import, tagged "ambientImport".
 */
internal class AmbientImportSync(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.syncRegionalTilePaths("ambientImport")
    }
}
