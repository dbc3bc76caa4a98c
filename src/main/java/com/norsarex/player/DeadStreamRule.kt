package com.norsarex.player

/**
 * When a LIVE stream is gone for good and the client has to stop asking.
 *
 * Only an address failing with 404/410 (the path is gone) or 500/502/503/504
 * (the server is down) counts; a stream that has already played is never given up.
 */
object DeadStreamRule {

    enum class Kind { GONE, SERVER }   // a clean 404 is GONE, an outage is SERVER

    /** A 404/410 on the address means the path itself is dead; a 5xx outage is SERVER. */
    fun kindOf(httpStatus: Int?, address: Boolean): Kind? = when {
        // A failure on anything but the address is not counted, whatever its status.
        !address -> null
        httpStatus == 404 || httpStatus == 410 -> Kind.GONE
        httpStatus == 500 || httpStatus == 502 || httpStatus == 503 || httpStatus == 504 -> Kind.SERVER
        else -> null
    }

    /** Back-to-back failures needed before a dead path is treated as final. */
    const val GONE_TRIES = 2

    /** Back-to-back failures needed before a server outage is treated as final. */
    const val SERVER_TRIES = 4

    /** How many back-to-back failures of one kind before it is treated as final. */
    fun tries(kind: Kind): Int = when (kind) {
        Kind.GONE -> GONE_TRIES
        Kind.SERVER -> SERVER_TRIES
    }

    /** Count only the failures that arrive in one unbroken run of one kind. */
    fun streak(
        prevKind: Kind?, prevStreak: Int,
        kind: Kind?,
    ): Int = when {
        // Any other error breaks the run, so the next counted failure starts again at 1.
        kind == null -> 0
        // A switch from GONE to SERVER restarts the count rather than adding to it.
        kind == prevKind -> prevStreak + 1
        else -> 1
    }

    /** Shortest retry delay allowed while the floor has not yet been reached. */
    const val MIN_GAP_MS = 500L

    /** Minimum time since loading before a stream may be called dead. */
    const val FLOOR_MS = 8_000L

    /** True when a live stream that has played nothing has failed enough times in a
     *  row with one kind of error, and at least FLOOR_MS have passed since loading. */
    fun givesUp(
        live: Boolean, played: Boolean, kind: Kind?,
        streak: Int, sinceLoadMs: Long,
    ): Boolean {
        // A stream that has played, or an error of no counted kind, never ends the stream here.
        if (!live || played || kind == null) return false
        // Both must hold: two GONE failures at 3s since loading keep retrying until 8s have
        // passed.
        return streak >= tries(kind) && sinceLoadMs >= FLOOR_MS
    }

    /** Exponential backoff, clamped so the wait does not run past FLOOR_MS, but
     *  never shorter than MIN_GAP_MS while FLOOR_MS is still ahead. */
    fun retryDelayMs(streak: Int, sinceLoadMs: Long): Long {
        // Streak 1 waits 1s, 2 waits 2s, 3 waits 4s, and 4 or more stays at 8s; a streak of 0 or
        // less is treated as 1.
        val backoff = 1_000L shl (streak - 1).coerceIn(0, 3)   // 1s,2s,4s,8s
        val cap = FLOOR_MS - sinceLoadMs
        // Once FLOOR_MS has passed the full backoff applies; before that, at 6.5s since loading a
        // 4s backoff is cut to 1.5s, and at 7.8s it is raised to 500ms.
        return if (cap <= 0L) backoff else minOf(backoff, cap).coerceAtLeast(MIN_GAP_MS)
    }

    /**
     * True when the loader must NOT retry on its own, so the retry delay is this
     * rule's call: a live stream that has played nothing and failed with a
     * GONE or SERVER error on its address.
     */
    fun skipLoaderRetry(
        live: Boolean, played: Boolean, httpStatus: Int?, address: Boolean,
    ): Boolean = live && !played && kindOf(httpStatus, address) != null
}
