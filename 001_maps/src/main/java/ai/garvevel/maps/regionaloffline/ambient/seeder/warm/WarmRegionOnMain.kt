package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.core.MapView
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun warmRegionOnMain(
  context: Context,
  mapView: MapView,
  regionDbPaths: List<String>,
  hints: AmbientWarmRegionCamera.Hints,
  styleNames: List<String>,
  onStyleProgress: (Int, Int, String) -> Unit,
) {
  // Main.immediate runs the warmer inline when already on the main thread and dispatches there
  // otherwise; the map view must only be touched from main.
  withContext(Dispatchers.Main.immediate) {
    // The application context is passed so the warmer never retains the caller's context.
    AmbientEngineDisplayWarmer.warmOnMain(
      context.applicationContext,
      mapView,
      regionDbPaths,
      hints,
      styleNames,
      onStyleProgress,
    )
  }
}
