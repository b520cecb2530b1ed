/*
 * Moves a map's camera to cover an installed region, using the manifest tile database paths that
 * the session lists for that region id.
 */
package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release.internal.RegionCameraBounds
import ai.garvevel.maps.regionaloffline.release.internal.RegionalOfflineSession

import timber.log.Timber

object RegionCameraHelper {

    private const val TAG = "RegionalOfflineRelease"

    fun focusInstalledRegion(
        manager: RegionalOfflineSession,
        map: GarvevelMap,
        regionId: Int
    ): Boolean {
        val paths = manager.manifestDbPathsForRegion(regionId)
        // Returns false without moving the camera, so callers can tell that nothing was focused.
        if (paths.isEmpty()) {
            Timber.tag(TAG).w("focusPreviewRegion: no paths region=%d", regionId)
            return false
        }
        RegionCameraBounds.focusCameraOnRegion(map, paths)
        return true
    }
}
