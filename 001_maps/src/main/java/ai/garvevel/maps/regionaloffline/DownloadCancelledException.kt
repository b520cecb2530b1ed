package ai.garvevel.maps.regionaloffline

import java.util.concurrent.CancellationException

/** Internal signal for cancellation. */
class DownloadCancelledException : CancellationException("cancelled")
