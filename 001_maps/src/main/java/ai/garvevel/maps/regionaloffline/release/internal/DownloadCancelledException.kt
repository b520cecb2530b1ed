package ai.garvevel.maps.regionaloffline.release.internal

import java.util.concurrent.CancellationException

/** Thrown when a download is cancelled. */
internal class DownloadCancelledException : CancellationException("cancelled")
