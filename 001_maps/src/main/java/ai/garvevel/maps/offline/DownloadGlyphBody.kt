package ai.garvevel.maps.offline

import okhttp3.Request

private fun downloadGlyphBody(entry: OfflineResourceCatalog.OfflineResourceEntry): ByteArray {
    val req = Request.Builder().url(entry.downloadUrl).get().build()
    // use closes the response, so the connection is released even when error() throws below.
    OfflineResourceDownloader.httpClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
            error("resource download failed label=${entry.label} code=${resp.code}")
        }
        return resp.body?.bytes()
            ?: error("resource download empty body label=${entry.label}")
    }
}
