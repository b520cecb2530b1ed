package ai.garvevel.maps.regionaloffline.release.internal

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream

internal object GzipUtil {
    /**
     * Checks only the two gzip magic bytes; fewer than two bytes returns false.
     */
    fun isGzip(bytes: ByteArray): Boolean =
        bytes.size >= 2 &&
            bytes[0] == 0x1f.toByte() &&
            bytes[1] == 0x8b.toByte()

    fun gunzipToString(bytes: ByteArray): String =
        gunzipToBytes(bytes).toString(Charsets.UTF_8)

    /**
     * Reads the whole decompressed stream into memory; corrupt input throws.
     */
    fun gunzipToBytes(bytes: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { gis -> gis.readBytes() }

    fun gunzipFile(gzFile: File, outFile: File) {
        // Creates the parent directories first so the output stream can open a file in a new
        // directory.
        outFile.parentFile?.mkdirs()
        // The file stream is closed by its own use block, even when the gzip header check in the
        // GZIPInputStream constructor throws.
        FileInputStream(gzFile).use { fis ->
            GZIPInputStream(BufferedInputStream(fis)).use { gis ->
                FileOutputStream(outFile).use { fos ->
                    gis.copyTo(fos)
                }
            }
        }
    }
}
