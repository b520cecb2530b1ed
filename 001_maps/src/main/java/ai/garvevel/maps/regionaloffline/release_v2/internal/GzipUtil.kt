package ai.garvevel.maps.regionaloffline.release_v2.internal

import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.GZIPInputStream

/** GZIP 工具。 */
internal object GzipUtil {

    /**
     * Checks only the two-byte GZIP magic header, not that the rest of the stream is valid.
     */
    fun isGzip(bytes: ByteArray): Boolean =
        bytes.size >= 2 && bytes[0] == 0x1F.toByte() && bytes[1] == 0x8B.toByte()

    fun gunzipToString(bytes: ByteArray): String = gunzipToBytes(bytes).toString(Charsets.UTF_8)

    fun gunzipToBytes(bytes: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }

    /**
     * Creates the output directory first; a corrupt input throws and may leave a partially written
     * output file. The input file is closed even when its gzip header is unreadable.
     */
    fun gunzipFile(gzFile: File, outFile: File) {
        outFile.parentFile?.mkdirs()
        gzFile.inputStream().buffered().use { raw ->
            GZIPInputStream(raw).use { gis ->
                outFile.outputStream().use { out -> gis.copyTo(out) }
            }
        }
    }
}
