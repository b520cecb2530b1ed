package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionCameraBounds
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalOfflineSession
import timber.log.Timber

/**
 * Moves the map camera to an installed region (for preview / debug tools).
 */
internal object RegionCameraHelper {

    private const val TAG = "RegionalOfflineRelease"

    /**
     * Focuses the camera on the region's manifest DB paths via [RegionCameraBounds.focusCameraOnRegion].
     * @return false when the region has no paths.
     */
    fun focusInstalledRegion(
        manager: RegionalOfflineSession,
        map: GarvevelMap,
        regionId: Int,
    ): Boolean {
        // Paths come from the manifest only; install state is not checked here.
        val paths = manager.manifestDbPathsForRegion(regionId)
        // Nothing to frame, so the camera is left unmoved and callers get false.
        if (paths.isEmpty()) {
            Timber.tag(TAG).w("focusPreviewRegion: no paths region=%d", regionId)
            return false
        }
        RegionCameraBounds.focusCameraOnRegion(map, paths)
        return true
    }
}
