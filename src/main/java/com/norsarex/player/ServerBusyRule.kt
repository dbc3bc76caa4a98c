package com.norsarex.player

/**
 * Retry rule for HTTP 5xx answers: bounded, with growing gaps, and
 * never for live playback.
 */
object ServerBusyRule {
    const val MAX_MS = 240_000L
    // 2 s, 4 s, 8 s, 15 s, 15 s…
    const val MAX_GAP_MS = 15_000L

    fun isServerError(httpStatus: Int?): Boolean = httpStatus != null && httpStatus in 500..599

    /**
     * Retry while the failure is a server error AND the give-up window is
     * open. [sinceFirstMs] is the time since the FIRST 5xx of this
     * failure run.
     */
    fun keepsTrying(live: Boolean, httpStatus: Int?, sinceFirstMs: Long): Boolean {
        if (live) return false
        // A null status, as from a connection failure without an HTTP answer, is never retried
        // here.
        if (!isServerError(httpStatus)) return false
        // The window counts from the first 5xx, so retries stop about 240 s after that point,
        // however many were made.
        return sinceFirstMs < MAX_MS
    }

    /** [tries] counted from 1 for the first retry. */
    fun retryDelayMs(tries: Int): Long {
        val doubling = tries - 1
        // The exponent is clamped to 0..3, so tries of 0 or below act like the first retry, and a
        // large count can't overflow the shift.
        val exp = if (doubling < 0) 0 else if (doubling > 3) 3 else doubling
        // tries 1..4 give 2, 4, 8, 16 s; 16 s is capped to 15 s, and every later try stays at 15
        // s.
        return minOf(MAX_GAP_MS, 2_000L shl exp)
    }
}
