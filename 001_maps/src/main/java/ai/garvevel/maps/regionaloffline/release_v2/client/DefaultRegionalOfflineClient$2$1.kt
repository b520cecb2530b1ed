package ai.garvevel.maps.regionaloffline.release_v2.client

import kotlinx.coroutines.CoroutineScope

/**
 * Runs after a tar install so the regional tile paths are synced, tagged with the "tarInstall"
 * reason.
 */
internal class TarInstallSync(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.syncRegionalTilePaths("tarInstall")
    }
}
