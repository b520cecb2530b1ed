package ai.garvevel.maps.regionaloffline

/** 一条 tar 安装记录 */
data class TarInstallRecord(
    val tarName: String,
    val version: String,
    val status: String,
    val stem: String,
    /** 相对区域根目录的 sqlite 路径，例如 {stem}/{stem}.db */
    val dbRelativePath: String?,
    val lastError: String?
)
