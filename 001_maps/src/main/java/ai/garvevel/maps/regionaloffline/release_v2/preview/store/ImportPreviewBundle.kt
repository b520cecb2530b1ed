/*
 * Imports a preview resource bundle for one data source and wraps any thrown exception in a failed
 * Result through runCatching. It fetches the manifest, rejects it if its data source differs from
 * the config or if its version is a downgrade from the local marker, then downloads the bundle and
 * counts its rows. Only a non-empty bundle is installed, and the marker is written after the
 * install. If any step throws, the steps after it never run.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview.store

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleVersion
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportMergePolicy
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportProgress
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter

import android.content.Context

import timber.log.Timber

internal suspend fun importPreviewBundle(
    context: Context,
    config: AmbientBundleConfig,
    onProgress: (AmbientImportProgress) -> Unit,
): Result<AmbientImportResult> = runCatching {
    val app = context.applicationContext
    val manifest = PreviewResourceImporter.fetchManifest(config, onProgress)
    Timber
        .tag("PreviewResourceImporter")
        .i(
            "import manifest ds=%d version=%s seedStatus=%s",
            manifest.dataSourceId,
            manifest.bundleVersion,
            manifest.seedStatus,
        )
    // A manifest for another data source is rejected before anything is downloaded.
    if (manifest.dataSourceId != config.dataSourceId) {
        throw AmbientResourceImporter.AmbientImportException(
            "AMBIENT_BUNDLE_MISMATCH",
            "Manifest dataSourceId=${manifest.dataSourceId} != config=${config.dataSourceId}",
        )
    }

    // A missing marker counts as version 0, so any remote bundle is accepted.
    val localNumeric = PreviewResourceMarkerStore.readMarker(app, config.dataSourceId)?.bundleVersionNumeric
    // The local numeric version comes from the marker that the previous successful import wrote.
    if (AmbientBundleVersion.isDowngrade(
            localNumeric ?: 0,
            manifest.bundleVersionNumeric,
        )
    ) {
        throw AmbientResourceImporter.AmbientImportException(
            "AMBIENT_BUNDLE_DOWNGRADE",
            "Remote bundle ${manifest.bundleVersion} is older than imported",
        )
    }

    // The policy is fixed, and the skipped and overwritten counts below are always recorded as 0.
    val mergePolicy = AmbientImportMergePolicy.FORCE_OVERWRITE_ALL
    val bundleFile = PreviewResourceImporter.downloadBundle(app, config, onProgress)
    // Counting rows in the downloaded file before it replaces the installed database confirms the
    // bundle holds data; an empty one leaves the earlier import and its marker as they were.
    val importedCount = PreviewResourceStore.countCachedResources(bundleFile)
    if (importedCount <= 0) {
        throw AmbientResourceImporter.AmbientImportException(
            "AMBIENT_IMPORT_WRITE_FAILED",
            "Preview bundle import wrote no resources.",
        )
    }
    // Installing comes before the marker write, so a failed install leaves the older marker in
    // place.
    PreviewResourceImporter.installPreviewDatabase(app, config.dataSourceId, bundleFile, onProgress)
    PreviewResourceMarkerStore.writeImportRecord(
        context = app,
        dataSourceId = config.dataSourceId,
        manifest = manifest,
        mergePolicy = mergePolicy,
        importedCount = importedCount,
        skippedCount = 0,
        overwrittenCount = 0,
    )
    // The result repeats the counts written to the marker.
    AmbientImportResult(
        manifest = manifest,
        mergePolicy = mergePolicy,
        importedCount = importedCount,
        skippedCount = 0,
        overwrittenCount = 0,
    )
}
