package ai.garvevel.maps.regionaloffline.release_v2.client

@Deprecated(
    message = "Renamed to PreviewBundleImportStatus.",
    replaceWith = ReplaceWith("PreviewBundleImportStatus"),
)
/**
 * Type alias only, so existing code keeps compiling with no runtime cost or conversion.
 */
typealias AmbientEnsureStatus = PreviewBundleImportStatus
