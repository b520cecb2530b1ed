/*
 * Turns possibly compressed byte arrays into raw bytes. Gzip is detected by its two-byte magic,
 * and anything else is inflated as zlib. Any decoding failure makes decompress return null, and
 * decompressIfNeeded then falls back to the original bytes.
 */
package ai.garvevel.maps.offline

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

internal object OfflineEngineCompression {

    fun decompressIfNeeded(data: ByteArray, compressed: Boolean): ByteArray {
        if (!compressed || data.isEmpty()) return data
        // A failed decompress returns the input unchanged, so this method never returns null.
        return decompress(data) ?: data
    }

    fun decompress(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return data
        return runCatching {
            when {
                isGzip(data) -> GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
                // The zlib header check and the fallback take the same path, so any data that is
                // not gzip is tried as zlib.
                isZlib(data) -> inflateZlib(data)
                else -> inflateZlib(data)
            }
        }.getOrNull()
    }

    private fun isGzip(data: ByteArray): Boolean =
        data.size >= 2 && data[0] == 0x1F.toByte() && data[1] == 0x8B.toByte()

    private fun isZlib(data: ByteArray): Boolean {
        if (data.size < 2 || data[0] != 0x78.toByte()) return false
        return (data[1].toInt() and 0xFF).let { it == 0x01 || it == 0x5E || it == 0x9C || it == 0xDA }
    }

    private fun inflateZlib(input: ByteArray): ByteArray? = runCatching {
        val inflater = Inflater()
        try {
            inflater.setInput(input)
            val buffer = ByteArray(16 * 1024)
            val output = ByteArrayOutputStream(input.size * 2)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // Zero output with the input exhausted or a dictionary required means the stream
                // cannot advance, so breaking ends the loop and returns what was inflated so far.
                if (count == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) break
                }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        } finally {
            inflater.end()
        }
    }.getOrNull()
}
