/*
 * Holds the retry settings for seeding and derives the wait before each retry.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

data class AmbientSeederRetryPolicy(
    val maxAttempts: Int,
    val baseDelayMs: Long,
) {
    /**
     * The attempt index is capped at 4, so with the default 2000 ms base the waits run 2000, 4000,
     * 8000, 16000, then 32000 ms for index 4 and above.
     */
    fun delayForAttempt(attemptIndex: Int): Long =
        baseDelayMs * (1L shl attemptIndex.coerceAtMost(4))

    companion object {
        val DEFAULT = AmbientSeederRetryPolicy(maxAttempts = 3, baseDelayMs = 2_000L)
    }
}
