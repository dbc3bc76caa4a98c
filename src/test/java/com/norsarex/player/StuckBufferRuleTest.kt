/*
 * Checks StuckBufferRule, which spots a film that is not live, should be playing, has shown a
 * frame, is not holding, and sits buffering with enough media ahead. After STUCK_MS in that state
 * it steps first to SEEK and then to REBUILD, and does nothing after those two.
 */
package com.norsarex.player

import com.norsarex.player.StuckBufferRule.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StuckBufferRuleTest {

    /**
     * The defaults describe a stuck film with exactly AHEAD_MS buffered ahead, so each test
     * changes one reading away from that.
     */
    private fun stuck(
        live: Boolean = false, playWhenReady: Boolean = true, buffering: Boolean = true,
        firstFrameSeen: Boolean = true, holding: Boolean = false, loading: Boolean = false,
        aheadMs: Long = StuckBufferRule.AHEAD_MS,
    ) = StuckBufferRule.stuck(live, playWhenReady, buffering, firstFrameSeen, holding, loading, aheadMs)

    @Test
    fun seeksThenRebuildsAFullBufferThatDoesNotPlay() {
        assertTrue(stuck())
        // The second value counts the steps already taken: 0 gives SEEK, 1 gives REBUILD, and 2
        // gives NONE. Before STUCK_MS nothing fires.
        assertEquals(Step.NONE, StuckBufferRule.step(StuckBufferRule.STUCK_MS - 1, 0))
        assertEquals(Step.SEEK, StuckBufferRule.step(StuckBufferRule.STUCK_MS, 0))
        assertEquals(Step.REBUILD, StuckBufferRule.step(StuckBufferRule.STUCK_MS, 1))
        assertEquals(Step.NONE, StuckBufferRule.step(StuckBufferRule.STUCK_MS, 2))
    }

    @Test
    fun notStuckOutsideAPlayingBufferingFilm() {
        assertFalse(stuck(live = true))
        assertFalse(stuck(playWhenReady = false))
        assertFalse(stuck(buffering = false))
        assertFalse(stuck(firstFrameSeen = false))
        assertFalse(stuck(holding = true))
    }

    @Test
    fun loadingNeedsMoreBufferAhead() {
        // Without loading, AHEAD_MS of media ahead is needed; while loading, AHEAD_LOADING_MS is
        // needed, and one millisecond under either is not stuck.
        assertFalse(stuck(aheadMs = StuckBufferRule.AHEAD_MS - 1))
        assertFalse(stuck(loading = true, aheadMs = StuckBufferRule.AHEAD_LOADING_MS - 1))
        assertTrue(stuck(loading = true, aheadMs = StuckBufferRule.AHEAD_LOADING_MS))
    }
}
