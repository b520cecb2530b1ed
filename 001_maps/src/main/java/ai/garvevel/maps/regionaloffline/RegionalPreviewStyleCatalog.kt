/*
 * Keeps the old regional name compiling as an alias of OfflinePreviewStyleCatalog, and the
 * deprecation offers an automatic replacement that includes the import.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.offline.OfflinePreviewStyleCatalog

@Deprecated(
    message = "Use OfflinePreviewStyleCatalog in offline package.",
    replaceWith = ReplaceWith(
        "OfflinePreviewStyleCatalog",
        "ai.garvevel.maps.offline.OfflinePreviewStyleCatalog"
    )
)
typealias RegionalOfflinePreviewStyleCatalog = OfflinePreviewStyleCatalog
