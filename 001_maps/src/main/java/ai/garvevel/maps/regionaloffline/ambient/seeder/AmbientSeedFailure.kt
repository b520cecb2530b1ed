package ai.garvevel.maps.regionaloffline.ambient.seeder

/**
 * Per-datasource failure details captured by the seeder.
 */
public data class AmbientSeedFailure(
    /** Datasource id this failure corresponds to. */
    public val dataSourceId: Int,

    /** Short label of the pipeline step where the failure happened. */
    public val step: String,

    /** Human-readable label of the failed layer. */
    public val label: String,

    /** The cache key the worker was putting bytes against. Useful for log correlation. */
    public val cacheKey: String,

    /** The URL the download was attempted from. */
    public val downloadUrl: String,

    /** Total number of attempts made. */
    public val attempts: Int,

    /** Last error code reported for this datasource. */
    public val lastErrorCode: String,

    /** Last error message reported for this datasource. */
    public val lastErrorMessage: String,
)
