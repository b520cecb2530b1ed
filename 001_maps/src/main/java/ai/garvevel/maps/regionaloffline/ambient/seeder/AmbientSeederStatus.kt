/*
 * Lists the states a seeder run is reported in, from idle through cancelled.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

enum class AmbientSeederStatus {
    IDLE,
    RUNNING,
    SUCCESS,
    PARTIAL_FAILURE,
    FAILED,
    CANCELLED,
}
