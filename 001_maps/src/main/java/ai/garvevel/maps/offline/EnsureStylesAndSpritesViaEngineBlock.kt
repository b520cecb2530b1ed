package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView

/**
 * Runs the engine style/sprite prefetch on the given [MapView].
 */
class EnsureStylesAndSpritesViaEngineBlock(
    private val prefetch: suspend (MapView) -> Unit,
) {
    /**
     * Suspends until the injected prefetch returns; any exception it throws passes straight to the
     * caller.
     */
    suspend operator fun invoke(view: MapView) {
        prefetch(view)
    }
}
