package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.Style

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

internal class OnStyleLoadedCallback(private val cont: CancellableContinuation<Unit>) :
    Style.OnStyleLoaded {
    /**
     * The continuation is resumed here with no guard, so this callback must fire at most once per
     * instance.
     */
    override fun onStyleLoaded(style: Style) {
        cont.resume(Unit)
    }
}
