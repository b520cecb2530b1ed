package ai.garvevel.maps.regionaloffline.ambient

/**
 * Ambient cache package marker.
 *
 * Ambient operations are exposed by [AmbientCache]:
 *   - AmbientCache.probe(context, dataSourceId)
 *   - AmbientCache.importBundle(context, config, onProgress)
 *   - AmbientCache.createSeeder(context)
 *   - AmbientCache.exportBundle(context, dataSourceId, bundleVersion, outDir, gzip)
 */
public object AmbientPackageNotice
