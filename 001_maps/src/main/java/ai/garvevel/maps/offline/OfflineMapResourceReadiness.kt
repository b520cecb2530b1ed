/*
 * Readiness states that offline map resources report, including transient and permanent failures.
 */
package ai.garvevel.maps.offline

enum class OfflineMapResourceReadiness {
    READY,
    NOT_READY,
    RETRYING,
    FAILED_TRANSIENT,
    FAILED_PERMANENT
}
