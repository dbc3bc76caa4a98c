package com.norsarex.player

/**
 * Reports the decision for a buffer that is full enough but does not
 * play; the owner acts on it.
 */
object StuckBufferRule {
    const val STUCK_MS = 5_000L

    /** Buffer ahead that counts as enough to play when nothing is loading. */
    const val AHEAD_MS = 20_000L

    /** Buffer ahead that counts as enough to play while still loading. */
    const val AHEAD_LOADING_MS = 30_000L

    /** One rung per episode. */
    enum class Step { NONE, SEEK, REBUILD }

    fun step(stuckForMs: Long, stepsTaken: Int): Step = when {
        // Nothing fires until the buffer has been stuck for 5 s.
        stuckForMs < STUCK_MS -> Step.NONE
        stepsTaken == 0 -> Step.SEEK
        // A second stuck period is rebuilt; from the third on nothing more is done.
        stepsTaken == 1 -> Step.REBUILD
        // The progression stops after the rebuild.
        else -> Step.NONE
    }

    fun stuck(
        live: Boolean,
        playWhenReady: Boolean,
        buffering: Boolean,
        firstFrameSeen: Boolean,
        holding: Boolean,
        loading: Boolean,
        aheadMs: Long,
    ): Boolean {
        if (live || !playWhenReady || !buffering) return false
        // Before the first frame a stalled buffer is left to other start-up handling.
        if (!firstFrameSeen) return false
        if (holding) return false
        // While loading, 30 s ahead is required, not 20 s, before buffering counts as stuck.
        val floor = if (loading) AHEAD_LOADING_MS else AHEAD_MS
        return aheadMs >= floor
    }
}
