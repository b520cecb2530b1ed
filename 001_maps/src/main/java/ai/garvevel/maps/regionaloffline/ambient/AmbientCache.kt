package ai.garvevel.maps.regionaloffline.ambient

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientCacheExporter
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientExportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportProgress
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientProbeStatus
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientReadinessProbe
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederCoordinator
import android.content.Context
import java.io.File

/**
 * Public facade for Ambient (light offline) cache operations.
 */
public object AmbientCache {

    /**
     * Probes whether the Ambient disk cache is ready for the given data source.
     *
     * This is a point-in-time snapshot.
     */
    public fun probe(context: Context, dataSourceId: Int): AmbientProbeStatus {
        // Callers should probe again after an import or seeding, since the status is not updated
        // by later changes.
        return AmbientReadinessProbe.probe(context, dataSourceId)
    }

    /**
     * Downloads and imports a server-exported Ambient cache bundle into the local disk cache.
     */
    public suspend fun importBundle(
        context: Context,
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)? = null
    ): Result<AmbientImportResult> {
        // Failures come back inside the Result rather than being thrown from this call.
        return AmbientResourceImporter.importBundle(context, config, onProgress)
    }

    /**
     * Creates a [ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederCoordinator].
     * The coordinator is bound to the application context, not to the passed one.
     */
    public fun createSeeder(context: Context): AmbientSeederCoordinator {
        // Keeping the application context lets the coordinator outlive an Activity without holding
        // on to it.
        return AmbientSeederCoordinator(context.applicationContext)
    }

    /**
     * Exports the current Ambient disk cache as a bundle into [outDir].
     */
    public suspend fun exportBundle(
        context: Context,
        dataSourceId: Int,
        bundleVersion: String,
        outDir: File,
        gzip: Boolean = true
    ): AmbientExportResult {
        // gzip defaults to true, so the export is compressed unless the caller passes false.
        return AmbientCacheExporter.exportBundle(context, dataSourceId, bundleVersion, outDir, gzip)
    }
}
