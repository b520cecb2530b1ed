package ai.garvevel.maps.regionaloffline.ambient.bundle

/**
 * Summary counts of required, cached, failed and 404-excluded entries.
 */
data class AmbientEntrySummary(
    val required: Int,
    val cached: Int,
    val failed: Int,
    val excluded404: Int
)
