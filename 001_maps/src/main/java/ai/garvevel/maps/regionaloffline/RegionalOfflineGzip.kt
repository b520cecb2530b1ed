/*
 * Detects and inflates gzip data, either from a byte array into bytes or UTF-8 text, or streamed
 * from one file to another.
 */
package ai.garvevel.maps.regionaloffline

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream

internal object RegionalOfflineGzip {

  /**
   * Checks only the two gzip signature bytes; arrays shorter than two bytes count as not gzip.
   */
  fun isGzip(bytes: ByteArray): Boolean =
      bytes.size >= 2 &&
          bytes[0] == 0x1f.toByte() &&
          bytes[1] == 0x8b.toByte()

  fun gunzipToString(bytes: ByteArray): String = String(gunzipToBytes(bytes), Charsets.UTF_8)

  fun gunzipToBytes(bytes: ByteArray): ByteArray =
      GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }

  fun gunzipFile(gzFile: File, outFile: File) {
    // Creates the output directory first; an existing output file is overwritten.
    outFile.parentFile?.mkdirs()
    FileInputStream(gzFile).use { fis ->
      GZIPInputStream(BufferedInputStream(fis)).use { gis ->
        FileOutputStream(outFile).use { fos -> gis.copyTo(fos) }
      }
    }
  }
}
