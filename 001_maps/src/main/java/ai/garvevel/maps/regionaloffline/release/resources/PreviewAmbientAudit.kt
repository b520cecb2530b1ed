/*
 * Lets callers log a readiness audit without holding an OfflineMapResources reference. The
 * optional tile database paths default to null and are passed on unchanged.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.offline.OfflineMapResources
import android.content.Context

/**
 * Offline readiness audit for map previews; delegates to
 * [OfflineMapResources.logReadinessAudit].
 */
object PreviewAmbientAudit {

    fun log(
        context: Context,
        dataSourceId: Int,
        reason: String,
        tileDbPaths: List<String>? = null
    ) {
        OfflineMapResources.getInstance(context.applicationContext)
            .logReadinessAudit(reason, dataSourceId, tileDbPaths)
    }
}
