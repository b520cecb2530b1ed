package ai.garvevel.maps.extension.compose.extension

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 *  Await on GarvevelMap instance by using this suspending extension function.
 * */
suspend inline fun MapView.awaitGarveVelMap() = suspendCoroutine<GarvevelMap> {
    // Resumes once with the map delivered to the getMapAsync callback; if it never arrives, the
    // coroutine stays suspended.
    getMapAsync { nbMap ->
        it.resume(nbMap)
    }
}
