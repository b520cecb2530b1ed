package ai.garvevel.maps.regionaloffline

import java.util.concurrent.CancellationException

/** Internal signal to pause. */
class DownloadPausedException : CancellationException("paused")
