/*
 * Checks NoPictureRescue. A Ladder is ticked on a clock and climbs through SURFACE, REBUILD,
 * DECODER and GIVE_UP while sound plays without a picture. soundWithoutPicture makes that call
 * from a Seen snapshot, and blankGuard decides whether a blank cover is lifted. There are also
 * helpers that name the reason, pick the other decoder order, and reorder decoder lists. The run
 * helper ticks every TICK_MS and records which step fires at which time.
 */
package com.norsarex.player

import com.norsarex.player.NoPictureRescue.Cover
import com.norsarex.player.NoPictureRescue.Decoder
import com.norsarex.player.NoPictureRescue.Ladder
import com.norsarex.player.NoPictureRescue.Playback
import com.norsarex.player.NoPictureRescue.Seen
import com.norsarex.player.NoPictureRescue.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NoPictureRescueTest {
    /**
     * Every reading here is set the way soundWithoutPicture needs to report sound without a
     * picture. onScreen is left at its default: setting it false flips the result, so the default
     * must count as on screen.
     */
    private val bad = Seen(
        firstFrameSeen = false, ready = true, playing = true, videoSelected = true,
        holding = false, advancing = true, tunneled = false, rewindBuffer = false,
    )

    /** Ticks [ladder] every TICK_MS from [from] to [to], and returns what fired when. */
    private fun run(ladder: Ladder, from: Long, to: Long, canSwitch: Boolean = true): Map<Long, Step> =
        (from..to step NoPictureRescue.TICK_MS)
            .mapNotNull { t -> ladder.tick(t, NoPictureRescue.soundWithoutPicture(bad)) { canSwitch }?.let { t to it } }
            .toMap()

    @Test
    fun climbsTheLadderWhileSoundPlaysWithoutPicture() {
        val ladder = Ladder(main = true)
        // The first step fires 4 s after the start and each later one 3 s after the last, ending
        // with GIVE_UP.
        assertEquals(
            mapOf(4_000L to Step.SURFACE, 7_000L to Step.REBUILD, 10_000L to Step.DECODER, 13_000L to Step.GIVE_UP),
            run(ladder, 0, 20_000),
        )
        assertTrue(ladder.finished)
    }

    @Test
    fun aPollWithAPictureRestartsTheClock() {
        val ladder = Ladder(main = true)
        assertEquals(emptyMap<Long, Step>(), run(ladder, 0, 3_500))
        // A tick that reports a picture restarts the clock, so SURFACE comes 4 s later, at 7,600,
        // instead of at 4,000.
        assertNull(ladder.tick(3_600, false) { true })
        assertEquals(mapOf(7_600L to Step.SURFACE), run(ladder, 3_600, 7_600))
    }

    @Test
    fun decoderRungOnlyForMainAndWhenItCanSwitch() {
        // A non-main ladder, or one whose decoder cannot switch, skips DECODER and gives up at
        // 10,000, where a main ladder would try the decoder.
        assertEquals(Step.GIVE_UP, run(Ladder(main = false), 0, 7_000 + NoPictureRescue.NEXT_STEP_AFTER_MS)[10_000])
        assertEquals(Step.GIVE_UP, run(Ladder(main = true), 0, 10_000, canSwitch = false)[10_000])
    }

    @Test
    fun soundWithoutPictureNeedsEveryReading() {
        // Each copy flips one reading, and any single flip is expected to end the verdict;
        // toString names the case that fails.
        assertTrue(NoPictureRescue.soundWithoutPicture(bad))
        for (seen in listOf(
            bad.copy(firstFrameSeen = true), bad.copy(ready = false), bad.copy(playing = false),
            bad.copy(videoSelected = false), bad.copy(holding = true), bad.copy(advancing = false),
            bad.copy(tunneled = true), bad.copy(rewindBuffer = true), bad.copy(onScreen = false),
        )) assertFalse(seen.toString(), NoPictureRescue.soundWithoutPicture(seen))
    }

    @Test
    fun blankGuardLiftsOnlyItsOwnShowingCover() {
        // LIFT is expected only when both URLs match, the load count matches the fixed 1, first is
        // true, and playback is SHOWING. BUFFERING gives WAIT, any other mismatch gives LEAVE, and
        // two null URLs also give LEAVE.
        fun guard(nowUrl: String? = "u", loadsNow: Int = 1, first: Boolean = true, playback: Playback = Playback.SHOWING, blankUrl: String? = "u") =
            NoPictureRescue.blankGuard(blankUrl, nowUrl, 1, loadsNow, first, playback)
        assertEquals(Cover.LIFT, guard())
        assertEquals(Cover.WAIT, guard(playback = Playback.BUFFERING))
        assertEquals(Cover.LEAVE, guard(playback = Playback.STOPPED))
        assertEquals(Cover.LEAVE, guard(first = false))
        assertEquals(Cover.LEAVE, guard(nowUrl = "other"))
        assertEquals(Cover.LEAVE, guard(loadsNow = 2))
        assertEquals(Cover.LEAVE, guard(blankUrl = null, nowUrl = null))
    }

    @Test
    fun reasonNamesTheDecoderKind() {
        // When no order is given, the reason names the software decoder.
        assertEquals("no picture: hardware decoder", NoPictureRescue.reason(Step.DECODER, NoPictureRescue.ORDER_HARDWARE_FIRST))
        assertEquals("no picture: software decoder", NoPictureRescue.reason(Step.DECODER))
        assertEquals("no picture: gave up", NoPictureRescue.reason(Step.GIVE_UP))
    }

    @Test
    fun otherOrderSwitchesToTheOtherKind() {
        val both = listOf(Decoder("c2.vendor.avc.decoder", false), Decoder("c2.android.avc.decoder", true))
        // In this list, the flag true marks the software decoder. Leaving it gives hardware first,
        // and a null name gives software first.
        assertEquals(NoPictureRescue.ORDER_HARDWARE_FIRST, NoPictureRescue.otherOrder("c2.android.avc.decoder", both))
        assertEquals(NoPictureRescue.ORDER_SOFTWARE_FIRST, NoPictureRescue.otherOrder(null, both))
        // an unlisted name is told by its prefix
        assertEquals(NoPictureRescue.ORDER_HARDWARE_FIRST, NoPictureRescue.otherOrder("OMX.google.h264.decoder", both))
        // the list's word wins over the prefix
        val listed = listOf(Decoder("c2.android.odd", false), Decoder("c2.android.avc.decoder", true))
        // The list says c2.android.odd is not software, so its prefix is ignored and the other
        // order is software first.
        assertEquals(NoPictureRescue.ORDER_SOFTWARE_FIRST, NoPictureRescue.otherOrder("c2.android.odd", listed))
        // With only one kind listed there is nothing to switch to, so the result is null.
        assertNull(NoPictureRescue.otherOrder("c2.vendor.avc.decoder", both.take(1)))
    }

    @Test
    fun reorderIsAStablePartition() {
        val list = listOf("h1", "s1", "h2", "s2")
        val soft = { n: String -> n.startsWith("s") }
        // Each group keeps its original order, and an unknown order such as 7 leaves the list
        // unchanged.
        assertEquals(listOf("s1", "s2", "h1", "h2"), NoPictureRescue.reorder(list, NoPictureRescue.ORDER_SOFTWARE_FIRST, soft))
        assertEquals(listOf("h1", "h2", "s1", "s2"), NoPictureRescue.reorder(list, NoPictureRescue.ORDER_HARDWARE_FIRST, soft))
        assertEquals(list, NoPictureRescue.reorder(list, 7, soft))
    }

    @Test
    fun appliesToExoButNotPlexFilms() {
        // The rescue applies only to the exo player, and not to a Plex film.
        assertTrue(NoPictureRescue.applies(exo = true, plexFilm = false))
        assertFalse(NoPictureRescue.applies(exo = true, plexFilm = true))
        assertFalse(NoPictureRescue.applies(exo = false, plexFilm = false))
    }
}
