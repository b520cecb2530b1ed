package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.preview.OfflineEngineRegistry

import kotlinx.coroutines.CoroutineScope

/**
 * Recomputes the engine fallback flag from the app context when connectivity changes.
 */
internal class ConnectivityChangedFallback(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        OfflineEngineRegistry.updateFallbackFlag(client.appContext, "connectivityChanged")
    }
}
