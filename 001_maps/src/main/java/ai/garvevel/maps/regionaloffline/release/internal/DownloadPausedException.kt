/*
 * A CancellationException that carries the fixed message "paused".
 */
package ai.garvevel.maps.regionaloffline.release.internal

import java.util.concurrent.CancellationException

internal class DownloadPausedException : CancellationException("paused")
