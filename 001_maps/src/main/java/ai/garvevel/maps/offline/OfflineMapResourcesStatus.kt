/*
 * Immutable snapshot of offline style readiness, the last error message and the last success time.
 * initial() gives the not-ready starting value with no cached style names.
 */
package ai.garvevel.maps.offline

data class OfflineMapResourcesStatus(
    val stylesReady: Boolean,
    val readiness: OfflineMapResourceReadiness,
    val cachedStyleNames: Set<String>,
    val lastErrorMessage: String?,
    val lastSuccessAtMillis: Long?
) {
    companion object {
        fun initial(): OfflineMapResourcesStatus =
            OfflineMapResourcesStatus(
                stylesReady = false,
                readiness = OfflineMapResourceReadiness.NOT_READY,
                cachedStyleNames = emptySet(),
                lastErrorMessage = null,
                lastSuccessAtMillis = null
            )
    }
}
