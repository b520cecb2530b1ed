/*
 * Turns a payload flagged as compressed back into raw bytes. decompressIfNeeded guards the flag
 * and empty input, and decompress recognises gzip by its two magic bytes and sends everything else
 * to zlib inflation. Failures come back as null, so the caller falls back to the original bytes.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

/**
 * Decompresses gzip or zlib payloads. [decompressIfNeeded] returns the input unchanged when
 * decompression fails.
 */
object EngineCompression {

    fun decompressIfNeeded(data: ByteArray, compressed: Boolean): ByteArray {
        if (!compressed || data.isEmpty()) return data
        return decompress(data) ?: data
    }

    fun decompress(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return data
        // Data matching neither header still goes to the inflater, so an unrecognised payload
        // yields either inflated bytes or null.
        return when {
            isGzip(data) -> runCatching { GZIPInputStream(data.inputStream()).use { it.readBytes() } }.getOrNull()
            isZlib(data) -> inflateZlib(data)
            else -> inflateZlib(data)
        }
    }

    private fun isGzip(data: ByteArray): Boolean =
        data.size >= 2 &&
            data[0] == 0x1f.toByte() &&
            data[1] == 0x8b.toByte()

    private fun isZlib(data: ByteArray): Boolean {
        if (data.size < 2) return false
        val cmf = data[0].toInt() and 0xff
        if (cmf != 0x78) return false
        val flg = data[1].toInt() and 0xff
        // After 0x78, these flag bytes make the 16-bit header a multiple of 31, as zlib requires;
        // for example 0x789c is 30876, which is 31 × 996.
        return when (flg) {
            0x01, 0x5e, 0x9c, 0xda -> true
            else -> false
        }
    }

    private fun inflateZlib(input: ByteArray): ByteArray? {
        return runCatching {
            val inflater = Inflater()
            try {
                inflater.setInput(input)
                val buffer = ByteArray(16 * 1024)
                val out = ByteArrayOutputStream(input.size * 2)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n == 0) {
                        // Zero output with the input used up or a dictionary required ends the
                        // loop, so truncated data returns the bytes inflated so far rather than
                        // null.
                        if (inflater.needsInput() || inflater.needsDictionary()) break
                    } else {
                        out.write(buffer, 0, n)
                    }
                }
                out.toByteArray()
            } finally {
                inflater.end()
            }
        }.getOrNull()
    }
}
