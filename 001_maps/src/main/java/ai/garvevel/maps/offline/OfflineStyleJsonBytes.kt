/*
 * Decodes style bytes as UTF-8 and parses them into a JSONObject; empty input or any decoding or
 * parse failure yields null instead of an exception.
 */
package ai.garvevel.maps.offline

import org.json.JSONObject
import kotlin.text.Charsets

/** style.json 字节的 JSON 解析。 */
object OfflineStyleJsonBytes {
    fun parseJSONObject(bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        val s = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return null
        return runCatching { JSONObject(s) }.getOrNull()
    }
}
