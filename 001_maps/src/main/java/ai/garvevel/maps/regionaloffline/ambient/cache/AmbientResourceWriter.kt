/*
 * Writes one resource into the offline cache. It switches to the main thread, creates the Garvevel
 * instance if none exists, then passes the bytes and their cache metadata to OfflineManager. The
 * caller suspends until putResourceWithUrl returns.
 */
package ai.garvevel.maps.regionaloffline.ambient.cache

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.offline.OfflineManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 [OfflineManager.putResourceWithUrl] 写入资源缓存（在主线程调用）。
 */
object AmbientResourceWriter {

    /**
     * By default the metadata has zero timestamps, no etag and no revalidation.
     */
    suspend fun putResource(
        context: Context,
        cacheKey: String,
        data: ByteArray,
        modified: Long = 0L,
        expires: Long = 0L,
        etag: String? = null,
        mustRevalidate: Boolean = false,
    ) {
        withContext(Dispatchers.Main) {
            if (!Garvevel.hasInstance()) {
                Garvevel.getInstance(context.applicationContext, null)
            }
            OfflineManager.getInstance(context.applicationContext).putResourceWithUrl(
                cacheKey,
                data,
                modified,
                expires,
                etag,
                mustRevalidate,
            )
        }
    }

}
