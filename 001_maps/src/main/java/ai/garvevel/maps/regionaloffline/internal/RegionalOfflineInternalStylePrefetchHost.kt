/*
 * Keeps the older regional entry point working as an OfflineStylePrefetchHost by forwarding each
 * prefetch call to OfflineInternalStylePrefetchHost.
 */
package ai.garvevel.maps.regionaloffline.internal

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.offline.OfflineStylePrefetchHost
import ai.garvevel.maps.offline.internal.OfflineInternalStylePrefetchHost
import android.content.Context

@Deprecated("Use OfflineInternalStylePrefetchHost")
object RegionalOfflineInternalStylePrefetchHost : OfflineStylePrefetchHost {
    override suspend fun withPrefetchMapView(
        context: Context,
        block: suspend (MapView) -> Unit,
    ) {
        // Passes context and block through unchanged; the block runs only when the delegate
        // invokes it.
        OfflineInternalStylePrefetchHost.withPrefetchMapView(context, block)
    }
}
