/*
 * Checks ServerBusyRule, which keeps retrying a stream that is not live while the server answers
 * with a 5xx status, for less than MAX_MS after the first failure, waiting longer before each
 * retry.
 */
package com.norsarex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerBusyRuleTest {

    @Test
    fun retriesABusyServerWithGrowingGaps() {
        assertTrue(ServerBusyRule.keepsTrying(live = false, httpStatus = 503, sinceFirstMs = 10_000))
        // The gap doubles from 2 s, so the fourth retry would be 16 s but is capped at 15 s, and
        // later retries stay there.
        assertEquals(listOf(2_000L, 4_000L, 8_000L, 15_000L, 15_000L), (1..5).map(ServerBusyRule::retryDelayMs))
    }

    @Test
    fun stopsForLiveOtherErrorsAndAfterTheWindow() {
        assertFalse(ServerBusyRule.keepsTrying(live = true, httpStatus = 503, sinceFirstMs = 0))
        assertFalse(ServerBusyRule.keepsTrying(live = false, httpStatus = null, sinceFirstMs = 0))
        assertFalse(ServerBusyRule.keepsTrying(live = false, httpStatus = 404, sinceFirstMs = 0))
        // Both 599 and 500 count as busy, and the window runs up to MAX_MS but not including it.
        assertTrue(ServerBusyRule.keepsTrying(live = false, httpStatus = 599, sinceFirstMs = ServerBusyRule.MAX_MS - 1))
        assertFalse(ServerBusyRule.keepsTrying(live = false, httpStatus = 500, sinceFirstMs = ServerBusyRule.MAX_MS))
    }

    @Test
    fun delayStaysInBoundsForOddCounts() {
        // A count of 0 gets the same 2 s as the first retry, and Int.MAX_VALUE still returns the
        // cap rather than overflowing.
        assertEquals(2_000L, ServerBusyRule.retryDelayMs(0))
        assertEquals(ServerBusyRule.MAX_GAP_MS, ServerBusyRule.retryDelayMs(Int.MAX_VALUE))
    }
}
