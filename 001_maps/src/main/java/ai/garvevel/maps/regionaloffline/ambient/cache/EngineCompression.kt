/*
 * Turns stored resource blobs back into plain bytes. It detects gzip by its magic bytes and
 * otherwise treats the data as a zlib stream inflated with java.util.zip.Inflater. Any
 * decompression failure becomes null inside decompress, and decompressIfNeeded turns that null
 * back into the original bytes.
 */
package ai.garvevel.maps.regionaloffline.ambient.cache

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

/**
 * Decompression of resource blobs read from the cache database.
 */
internal object EngineCompression {

    /**
     * Decompress [data] when [compressed] is true.
     * If decompression fails, returns [data] unchanged.
     */
    fun decompressIfNeeded(data: ByteArray, compressed: Boolean): ByteArray {
        if (!compressed || data.isEmpty()) return data
        return decompress(data) ?: data
    }

    fun decompress(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return data
        if (isGzip(data)) {
            return runCatching {
                GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
            }.getOrNull()
        }
        if (isZlib(data)) return inflateZlib(data)
        // Data with neither header is still tried as zlib, so unrecognised input yields null only
        // if the inflater rejects it.
        return inflateZlib(data)
    }

    private fun isGzip(data: ByteArray): Boolean =
        data.size >= 2 && data[0] == 0x1f.toByte() && data[1] == 0x8b.toByte()

    /**
     * Accepts first byte 0x78 followed by one of four second bytes: 78 9c matches, 78 00 does not.
     */
    private fun isZlib(data: ByteArray): Boolean =
        data.size >= 2 && data[0] == 0x78.toByte() && when (data[1].toInt() and 0xff) {
            0x01, 0x5e, 0x9c, 0xda -> true
            else -> false
        }

    private fun inflateZlib(input: ByteArray): ByteArray? {
        return runCatching {
            val inflater = Inflater()
            try {
                inflater.setInput(input)
                val buffer = ByteArray(16 * 1024)
                val output = ByteArrayOutputStream(input.size * 2)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n == 0) {
                        // When no output comes and more input or a dictionary is needed, the loop
                        // stops and returns the bytes inflated so far, so truncated input gives
                        // partial output rather than null.
                        if (inflater.needsInput() || inflater.needsDictionary()) break
                    } else {
                        output.write(buffer, 0, n)
                    }
                }
                output.toByteArray()
            } finally {
                // end releases the inflater's native memory even when inflate throws, and
                // runCatching then maps the exception to null.
                inflater.end()
            }
        }.getOrNull()
    }
}
