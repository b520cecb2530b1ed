package ai.garvevel.maps.regionaloffline.ambient.bundle

/**
 * 导入进度回调上报载荷。
 */
data class AmbientImportProgress(
    val phase: String,
    val current: Int,
    val total: Int
)
