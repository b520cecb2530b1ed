package ai.garvevel.maps.regionaloffline.ambient.bundle

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Auto import orchestration: manifest check → download → merge.
 */
internal class AmbientImportBundleLambda(
    private val context: Context,
    private val config: AmbientBundleConfig,
    private val onProgress: (AmbientImportProgress) -> Unit,
) {
    /**
     * Any exception from a step, including a mismatch or downgrade, is caught by runCatching and
     * returned as a failed Result; nothing is downloaded before the manifest checks pass.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<AmbientImportResult> = runCatching {
        val app = context.applicationContext
        val manifest = AmbientResourceImporter.fetchManifest(config, onProgress)
        Timber.tag("AmbientResourceImporter").i(
            "import manifest ds=%d version=%s seedStatus=%s",
            manifest.dataSourceId,
            manifest.bundleVersion,
            manifest.seedStatus,
        )
        // The manifest must describe the configured data source, or the bundle would be merged
        // under the wrong source.
        if (manifest.dataSourceId != config.dataSourceId) {
            throw AmbientResourceImporter.AmbientImportException(
                "AMBIENT_BUNDLE_MISMATCH",
                "Manifest dataSourceId=${manifest.dataSourceId} != config=${config.dataSourceId}",
            )
        }
        val localNumeric = AmbientBundleStore.readImportedNumeric(app, config.dataSourceId)
        // Compares the stored numeric version with the remote one so an older bundle never
        // replaces a newer import.
        if (AmbientBundleVersion.isDowngrade(localNumeric, manifest.bundleVersionNumeric)) {
            throw AmbientResourceImporter.AmbientImportException(
                "AMBIENT_BUNDLE_DOWNGRADE",
                "Remote bundle ${manifest.bundleVersion} is older than imported",
            )
        }
        // SDK 自动导入：存在的 key 直接覆盖
        val mergePolicy = AmbientImportMergePolicy.FORCE_OVERWRITE_ALL
        // The download happens only after both checks, so a rejected manifest costs no bundle
        // transfer.
        val bundleFile = AmbientResourceImporter.downloadBundle(app, config, onProgress)

        // 离线包覆盖前：清理 resources 中与该数据源对应的已缓存条目
        AmbientEngineDbSlice.purgeCompatibleCachedUrls(app, manifest.dataSourceId)

        // The merge runs after the purge, so the bundle rows replace the cleared cached entries
        // for this data source.
        AmbientResourceImporter.mergeBundleDb(app, bundleFile, manifest, mergePolicy, onProgress)
    }
}
