package ai.garvevel.maps.regionaloffline.release.resources

import org.json.JSONObject

/**
 * Decodes UTF-8 style JSON bytes; returns null for empty or unparseable input.
 */
internal object StyleJsonBytes {

    /**
     * Empty input returns null before decoding, so no JSON parse error is raised.
     */
    fun parseJSONObject(bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        // Any decode or parse failure gives null instead of throwing.
        val text = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return null
        return runCatching { JSONObject(text) }.getOrNull()
    }
}
