package ai.garvevel.maps.regionaloffline.release.client

/**
 * [DownloadTaskState]、[DownloadProgress] 等定义在包 `ai.garvevel.maps.regionaloffline.release.internal.*`。
 * 主应用请 import 例如：
 * - `ai.garvevel.maps.regionaloffline.release.internal.DownloadTaskState`
 * - `ai.garvevel.maps.regionaloffline.release.internal.DownloadProgress`
 */
