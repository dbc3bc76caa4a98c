/*
 * Checks DeadStreamRule, which gives up on a live stream that has not yet played when its address
 * keeps failing with the same kind of HTTP error. kindOf sorts a status into GONE or SERVER, and
 * streak counts repeats of one kind. retryDelayMs picks the wait before the next try, givesUp
 * judges the streak against the time since load, and skipLoaderRetry decides when the loader's own
 * retries are bypassed. The first test walks that sequence in order.
 */
package com.norsarex.player

import com.norsarex.player.DeadStreamRule.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeadStreamRuleTest {

    @Test
    fun givesUpOnALiveAddressThatKeepsAnswering404() {
        assertTrue(DeadStreamRule.skipLoaderRetry(live = true, played = false, httpStatus = 404, address = true))
        val kind = DeadStreamRule.kindOf(404, address = true)
        assertEquals(Kind.GONE, kind)
        // With no earlier kind, the streak starts at 1.
        val first = DeadStreamRule.streak(null, 0, kind)
        assertEquals(1_000L, DeadStreamRule.retryDelayMs(first, sinceLoadMs = 1_000))
        // One GONE failure is not enough even at 9 s, but the second failure of the same kind
        // gives up.
        assertFalse(DeadStreamRule.givesUp(live = true, played = false, kind, first, sinceLoadMs = 9_000))
        val second = DeadStreamRule.streak(kind, first, kind)
        assertTrue(DeadStreamRule.givesUp(live = true, played = false, kind, second, sinceLoadMs = 9_000))
    }

    @Test
    fun onlyAddressFailuresOfGoneOrServerCount() {
        // Only a failure of the address itself counts: 503 is SERVER, 404 counts only with address
        // true, and 403 and a missing status count as no kind.
        assertEquals(Kind.SERVER, DeadStreamRule.kindOf(503, address = true))
        assertNull(DeadStreamRule.kindOf(404, address = false))
        assertNull(DeadStreamRule.kindOf(403, address = true))
        assertNull(DeadStreamRule.kindOf(null, address = true))
        // skipLoaderRetry is false once the stream has played, and for a stream that is not live.
        assertFalse(DeadStreamRule.skipLoaderRetry(live = true, played = true, httpStatus = 404, address = true))
        assertFalse(DeadStreamRule.skipLoaderRetry(live = false, played = false, httpStatus = 404, address = true))
    }

    @Test
    fun anotherErrorOrKindBreaksTheStreak() {
        // A failure with no kind resets the streak to 0, while a different kind starts it again at
        // 1.
        assertEquals(0, DeadStreamRule.streak(Kind.GONE, 3, null))
        assertEquals(1, DeadStreamRule.streak(Kind.GONE, 3, Kind.SERVER))
    }

    @Test
    fun givesUpOnlyPastTheFloorAfterEnoughOfOneKind() {
        // GONE needs a streak of 2 and SERVER needs 4, and neither gives up before FLOOR_MS.
        assertFalse(DeadStreamRule.givesUp(true, false, Kind.GONE, 2, DeadStreamRule.FLOOR_MS - 1))
        assertFalse(DeadStreamRule.givesUp(true, false, Kind.SERVER, 3, DeadStreamRule.FLOOR_MS))
        assertTrue(DeadStreamRule.givesUp(true, false, Kind.SERVER, 4, DeadStreamRule.FLOOR_MS))
        // A stream that has played, a stream that is not live, or a missing kind never gives up,
        // however long the streak or time.
        assertFalse(DeadStreamRule.givesUp(true, true, Kind.GONE, 5, 60_000))
        assertFalse(DeadStreamRule.givesUp(false, false, Kind.GONE, 5, 60_000))
        assertFalse(DeadStreamRule.givesUp(true, false, null, 5, 60_000))
    }

    @Test
    fun retryDelayIsClampedToTheFloor() {
        // before the floor: cut to what is left of it, but never under MIN_GAP_MS
        assertEquals(1_500L, DeadStreamRule.retryDelayMs(3, sinceLoadMs = 6_500))
        // At 7,800 ms only 200 ms of the floor is left, which is below MIN_GAP_MS, so the delay
        // rises to MIN_GAP_MS; at 6,500 ms the 1,500 ms left fits as it is.
        assertEquals(DeadStreamRule.MIN_GAP_MS, DeadStreamRule.retryDelayMs(3, sinceLoadMs = 7_800))
        // past it: the full backoff, which stops growing at 8 s
        assertEquals(8_000L, DeadStreamRule.retryDelayMs(9, sinceLoadMs = 20_000))
        assertEquals(1_000L, DeadStreamRule.retryDelayMs(0, sinceLoadMs = 20_000))
    }
}
