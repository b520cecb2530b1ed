package ai.garvevel.maps.regionaloffline

/** 行政区离线链路中稳定、可区分的错误码。 */
object RegionalOfflineError {

  /** 样式尚未确认已处于缓存。 */
  const val STYLE_NOT_CACHED: String = "STYLE_NOT_CACHED"

  /** 样式预取未在时限内完成。 */
  const val STYLE_PREFETCH_TIMEOUT: String = "STYLE_PREFETCH_TIMEOUT"

  /** 缺少预取宿主，无法触发样式预取。 */
  const val STYLE_PREFETCH_HOST_REQUIRED: String = "STYLE_PREFETCH_HOST_REQUIRED"
}
