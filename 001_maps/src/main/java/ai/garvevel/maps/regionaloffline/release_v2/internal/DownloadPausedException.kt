/*
 * Marks a paused download as a cancellation whose message is "paused".
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import java.util.concurrent.CancellationException

class DownloadPausedException : CancellationException("paused")
