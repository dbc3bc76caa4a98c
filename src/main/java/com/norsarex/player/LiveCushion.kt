package com.norsarex.player

import java.util.Locale

/**
 * The live start/rebuffer cushion in MILLISECONDS and pure helpers
 * around it.
 */
object LiveCushion {

    /** Live cushion ceiling — guards corrupt rows, not the UI range. */
    const val MAX_MS = 30_000

    /** Coerce a raw stored/imported value into 0…MAX_MS (0 = no cushion). */
    fun clamp(ms: Double?): Int =
        if (ms == null || ms.isNaN() || ms <= 0) 0 else ms.coerceAtMost(MAX_MS.toDouble()).toInt()

    /**
     * Whether playback may start now. The cushion is [rebufferMs] after a
     * rebuffer and [startMs] otherwise; with a known target live offset it
     * is capped at half of that offset. Playback only waits while the
     * buffer is short of the cushion and still loading.
     */
    fun startsNow(
        bufferedUs: Long,
        rebuffering: Boolean,
        startMs: Int,
        rebufferMs: Int,
        targetLiveOffsetUs: Long,
        stillLoading: Boolean,
        unset: Long,
    ): Boolean {
        // Milliseconds are widened to Long before scaling, so 30_000 ms becomes 30_000_000 µs with
        // no Int overflow.
        val needUs = (if (rebuffering) rebufferMs else startMs) * 1_000L
        // A zero or negative cushion never holds playback back.
        if (needUs <= 0) return true
        val limitUs =
            if (targetLiveOffsetUs != unset && targetLiveOffsetUs > 0) minOf(needUs, targetLiveOffsetUs / 2) else needUs
        // Once loading has stopped, waiting could not fill the buffer, so playback starts with
        // whatever is buffered.
        return !(bufferedUs < limitUs && stillLoading)
    }

    /** Catch-up ends when the buffer reaches the start cushion OR its clock runs out. */
    fun catchUpEnd(bufferedMs: Long, startMs: Int, elapsedMs: Long): String? = when {
        // A filled buffer wins over the clock when both hold on the same poll.
        bufferedMs >= startMs -> "filled"
        elapsedMs >= CATCH_UP_MAX_MS -> "timeout"
        else -> null
    }

    /** The first-frame timeout extended by the (clamped) start cushion. */
    fun firstFrameTimeoutMs(baseMs: Long, startMs: Int): Long = baseMs + startMs.coerceIn(0, MAX_MS)

    /** "live 2 / 1.5 s": whole seconds stay whole, fractions get one decimal. */
    fun label(startMs: Int, rebufferMs: Int): String? {
        // 1_500 becomes "1.5" and 2_000 becomes "2"; Locale.US keeps the decimal point a dot on
        // every device.
        fun sec(ms: Int): String =
            if (ms % 1_000 == 0) (ms / 1_000).toString() else String.format(Locale.US, "%.1f", ms / 1_000.0)
        // The label is dropped only when both cushions are off; one zero side still shows as "0".
        if (startMs <= 0 && rebufferMs <= 0) return null
        return "live ${sec(startMs)} / ${sec(rebufferMs)} s"
    }

    /** A catch-up is worth it only while playing and at least a second short of the start cushion. */
    fun needsCatchUp(playing: Boolean, bufferedMs: Long, startMs: Int): Boolean =
        playing && startMs > 0 && startMs - bufferedMs >= CATCH_UP_MIN_SHORT_MS

    const val CATCH_UP_MAX_MS = 180_000L
    const val CATCH_UP_MIN_SHORT_MS = 1_000L
    const val CATCH_UP_SPEED = 0.93f
}
