/*
 * Decodes a byte array as UTF-8 and parses it into a JSONObject, returning null for empty input or
 * for any decoding or parse failure.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import org.json.JSONObject

object StyleJsonBytes {

    fun parseJSONObject(bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        val text = try {
            String(bytes, Charsets.UTF_8)
        } catch (_: Throwable) {
            null
        } ?: return null

        return try {
            JSONObject(text)
        } catch (_: Throwable) {
            null
        }
    }
}
