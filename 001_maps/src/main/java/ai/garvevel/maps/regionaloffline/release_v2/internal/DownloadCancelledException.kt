/*
 * A CancellationException with message "cancelled", thrown when a download is cancelled.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import java.util.concurrent.CancellationException

internal class DownloadCancelledException : CancellationException("cancelled")
