package ai.garvevel.maps.offline

import ai.garvevel.maps.core.Style

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/**
 * Resumes the continuation once the style loads; a second load callback on the same continuation
 * would throw.
 */
private class WarmGlyphsStyleLoaded(
    private val cont: CancellableContinuation<Unit>,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        cont.resume(Unit)
    }
}
