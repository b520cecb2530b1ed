package ai.garvevel.maps.regionaloffline.ambient.bundle

/**
 * 导入时在「合并（仅补充缺失）」与「强制替换全部」之间选择。
 */
enum class AmbientImportMergePolicy { FILL_MISSING, FORCE_OVERWRITE_ALL }
