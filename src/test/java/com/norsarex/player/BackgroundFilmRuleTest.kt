/*
 * Checks BackgroundFilmRule. Its parks method decides whether a film is parked when the app stops,
 * and its onReturn method picks what happens when the app comes back, based on whether a film was
 * parked and whether a stream is still there.
 */
package com.norsarex.player

import com.norsarex.player.BackgroundFilmRule.Return
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackgroundFilmRuleTest {

    @Test
    fun parksAFilmAndPreparesItPausedOnReturn() {
        assertTrue(BackgroundFilmRule.parks(appStopped = true, main = true, live = false, exo = true))
        assertEquals(Return.PREPARE_PAUSED, BackgroundFilmRule.onReturn(parked = true, hasStream = true))
    }

    @Test
    fun parksOnlyAStoppedMainNonLiveExoFilm() {
        assertFalse(BackgroundFilmRule.parks(appStopped = false, main = true, live = false, exo = true))
        assertFalse(BackgroundFilmRule.parks(appStopped = true, main = false, live = false, exo = true))
        assertFalse(BackgroundFilmRule.parks(appStopped = true, main = true, live = true, exo = true))
        assertFalse(BackgroundFilmRule.parks(appStopped = true, main = true, live = false, exo = false))
    }

    @Test
    fun returnWithoutParkOrStream() {
        assertEquals(Return.NOTHING, BackgroundFilmRule.onReturn(parked = false, hasStream = false))
        // A parked film with no stream left gives FORGET rather than a prepare.
        assertEquals(Return.FORGET, BackgroundFilmRule.onReturn(parked = true, hasStream = false))
    }
}
