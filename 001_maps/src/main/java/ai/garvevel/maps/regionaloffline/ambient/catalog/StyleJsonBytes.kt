package ai.garvevel.maps.regionaloffline.ambient.catalog

import org.json.JSONObject

/**
 * Parses UTF-8 style bytes to a [JSONObject]; returns null for empty or invalid input.
 */
internal object StyleJsonBytes {

    fun parseJSONObject(bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        // Decoding UTF-8 through the String constructor replaces malformed bytes and does not
        // throw, so parse errors are the usual cause of a null result.
        val text = try {
            String(bytes, Charsets.UTF_8)
        } catch (_: Throwable) {
            return null
        }
        return try {
            JSONObject(text)
        } catch (_: Throwable) {
            null
        }
    }
}
