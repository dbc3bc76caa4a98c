/*
 * Checks LiveCushion. It holds a live start until a set amount of media, the cushion, is buffered,
 * and uses the smaller rebuffer amount after a stall. It also clamps stored values, decides when a
 * catch-up starts and ends, lengthens the first-frame timeout, and builds a label. The startsNow
 * helper fills in a 4 s start, a 2 s rebuffer, no target offset, and loading still in progress.
 */
package com.norsarex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveCushionTest {
    /**
     * The same value goes both to the target offset default and to the final argument LiveCushion
     * compares against, so by default no target offset is set.
     */
    private val unset = Long.MIN_VALUE + 1

    private fun startsNow(
        bufferedUs: Long, rebuffering: Boolean = false, targetLiveOffsetUs: Long = unset, stillLoading: Boolean = true,
        startMs: Int = 4_000, rebufferMs: Int = 2_000,
    ) = LiveCushion.startsNow(bufferedUs, rebuffering, startMs, rebufferMs, targetLiveOffsetUs, stillLoading, unset)

    @Test
    fun holdsALiveStartUntilTheCushionIsBuffered() {
        val startMs = LiveCushion.clamp(4_000.0)
        // The 4 s cushion is measured in microseconds, so one microsecond short still holds the
        // start.
        assertFalse(startsNow(3_999_999, startMs = startMs))
        assertTrue(startsNow(4_000_000, startMs = startMs))
        assertEquals("live 4 / 2 s", LiveCushion.label(startMs, 2_000))
    }

    @Test
    fun clampsStoredValues() {
        assertEquals(0, LiveCushion.clamp(null))
        assertEquals(0, LiveCushion.clamp(-5.0))
        assertEquals(LiveCushion.MAX_MS, LiveCushion.clamp(1e9))
    }

    @Test
    fun cushionDependsOnRebufferTargetOffsetAndLoading() {
        // While rebuffering, the 2 s amount applies instead of 4 s.
        assertTrue(startsNow(2_000_000, rebuffering = true))
        assertFalse(startsNow(1_999_999, rebuffering = true))
        // a 6 s target live offset caps the 4 s cushion at 3 s
        assertTrue(startsNow(3_000_000, targetLiveOffsetUs = 6_000_000))
        // Under the 3 s cap, one microsecond short still holds the start.
        assertFalse(startsNow(2_999_999, targetLiveOffsetUs = 6_000_000))
        // Once loading has stopped, an empty buffer is expected to start; a zero cushion also
        // starts at once.
        assertTrue(startsNow(0, stillLoading = false))
        assertTrue(startsNow(0, startMs = 0))
    }

    @Test
    fun catchUpEndsFilledOrTimedOut() {
        // The end is filled when the first value reaches the second. Short of that, the third
        // value at CATCH_UP_MAX_MS is a timeout, and one below it is still running, shown as null.
        assertEquals("filled", LiveCushion.catchUpEnd(4_000, 4_000, LiveCushion.CATCH_UP_MAX_MS))
        assertEquals("timeout", LiveCushion.catchUpEnd(3_999, 4_000, LiveCushion.CATCH_UP_MAX_MS))
        assertNull(LiveCushion.catchUpEnd(3_999, 4_000, LiveCushion.CATCH_UP_MAX_MS - 1))
        // A catch-up is needed while playing at 3,000 ms of a 4,000 ms cushion but not at 3,001,
        // and never when paused or when the cushion is zero, even if the buffer reads negative.
        assertTrue(LiveCushion.needsCatchUp(playing = true, bufferedMs = 3_000, startMs = 4_000))
        assertFalse(LiveCushion.needsCatchUp(playing = true, bufferedMs = 3_001, startMs = 4_000))
        assertFalse(LiveCushion.needsCatchUp(playing = false, bufferedMs = 0, startMs = 4_000))
        assertFalse(LiveCushion.needsCatchUp(playing = true, bufferedMs = -5_000, startMs = 0))
    }

    @Test
    fun firstFrameTimeoutAddsTheClampedCushion() {
        // The 99,000 ms cushion is clamped to MAX_MS before it is added, and -1 clamps to 0, which
        // adds nothing.
        assertEquals(10_000L + LiveCushion.MAX_MS, LiveCushion.firstFrameTimeoutMs(10_000, 99_000))
        assertEquals(10_000L, LiveCushion.firstFrameTimeoutMs(10_000, -1))
    }

    @Test
    fun labelShowsFractionsAndDropsWhenBothAreOff() {
        // Fractions show as one decimal, so 1,500 ms reads 1.5 s; with both values zero there is
        // no label.
        assertEquals("live 0 / 1.5 s", LiveCushion.label(0, 1_500))
        assertNull(LiveCushion.label(0, 0))
    }
}
