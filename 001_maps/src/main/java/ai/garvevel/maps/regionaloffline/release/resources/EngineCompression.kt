/*
 * Turns a stored resource blob into uncompressed bytes, choosing gzip or zlib inflation from its
 * leading bytes. decompressIfNeeded, used for cached rows, passes through uncompressed or empty
 * input. It also returns the original bytes when decompression fails. decompress itself reports
 * that failure as null.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

/**
 * OfflineResources `resources.compressed` uses gzip (magic `1f 8b`) or zlib (`78 ...`).
 */
internal object EngineCompression {

    fun decompressIfNeeded(data: ByteArray, compressed: Boolean): ByteArray {
        if (!compressed || data.isEmpty()) return data
        return decompress(data) ?: data
    }

    fun decompress(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return data
        return when {
            isGzip(data) -> runCatching {
                GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
            }.getOrNull()
            isZlib(data) -> inflateZlib(data)
            else -> inflateZlib(data)
        }
    }

    private fun isGzip(data: ByteArray): Boolean =
        data.size >= 2 &&
            data[0] == 0x1f.toByte() &&
            data[1] == 0x8b.toByte()

    private fun isZlib(data: ByteArray): Boolean {
        if (data.size < 2 || data[0] != 0x78.toByte()) return false
        // The second byte must be one of the listed values. Any other byte after 0x78 is not
        // detected as zlib here, though it still reaches inflateZlib through the fallback branch.
        return when (data[1].toInt() and 0xFF) {
            0x01, 0x5E, 0x9C, 0xDA -> true
            else -> false
        }
    }

    private fun inflateZlib(input: ByteArray): ByteArray? = runCatching {
        val inflater = Inflater()
        try {
            inflater.setInput(input)
            val buffer = ByteArray(16 * 1024)
            // Twice the input size is only the starting capacity; the stream grows as needed.
            val output = ByteArrayOutputStream(input.size * 2)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // A zero count while more input or a dictionary is needed ends the loop and
                // returns what was inflated so far. Otherwise inflate is called again.
                if (count == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) break
                    continue
                }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        } finally {
            // Frees the inflater even when inflate throws. runCatching then turns the exception
            // into null.
            inflater.end()
        }
    }.getOrNull()
}
