package com.norsarex.player

/**
 * Rescue ladder for playback that has sound but no picture: re-attach
 * the surface, rebuild the player, switch the decoder, give up.
 *
 * Pure and data-driven: the caller polls the player and feeds the
 * readings in, so the rules can be unit-tested without an ExoPlayer.
 */
object NoPictureRescue {

    const val ERROR_CODE = "NO_PICTURE"

    /** Hardware-rebuild cover guard. */
    const val BLANK_GUARD_MS = 5_000L

    /** Poll interval. */
    const val TICK_MS = 500L

    /** How long sound without picture must last before the first rung. */
    const val SURFACE_AFTER_MS = 4_000L

    /** How long each later rung waits after the previous one. */
    const val NEXT_STEP_AFTER_MS = 3_000L

    enum class Step {
        SURFACE,
        REBUILD,
        DECODER,
        GIVE_UP,
    }

    enum class Playback {
        STOPPED,
        BUFFERING,
        SHOWING,
    }

    enum class Cover {
        /** Remove the cover now. */
        LIFT,

        /** Keep the cover up for now. */
        WAIT,

        /** Leave the cover layer alone. */
        LEAVE,
    }

    /** Everything the ladder reads off the player in one poll. */
    data class Seen(
        val firstFrameSeen: Boolean,
        val ready: Boolean,
        val playing: Boolean,
        val videoSelected: Boolean,
        val holding: Boolean,
        val advancing: Boolean,
        val tunneled: Boolean,
        val rewindBuffer: Boolean,
        val onScreen: Boolean = true,
    )

    /** No frame yet while a selected video track is playing and its clock is advancing. */
    fun soundWithoutPicture(s: Seen): Boolean =
        !s.firstFrameSeen &&
            s.ready &&
            s.playing &&
            s.videoSelected &&
            s.advancing &&
            !s.holding &&
            !s.tunneled &&
            !s.rewindBuffer &&
            s.onScreen

    /**
     * The next rung to take, or GIVE_UP when exhausted. [taken] is the
     * last rung taken, null before the first. Only the [main] player gets
     * the DECODER rung.
     */
    fun next(taken: Step?, main: Boolean): Step = when (taken) {
        // With no rung taken yet, the ladder always starts at the surface re-attach.
        null -> Step.SURFACE
        Step.SURFACE -> Step.REBUILD
        // Only the main player may reach DECODER; any other player gives up right after the
        // rebuild.
        Step.REBUILD -> if (main) Step.DECODER else Step.GIVE_UP
        Step.DECODER, Step.GIVE_UP -> Step.GIVE_UP
    }

    /** How long a rung waits before it fires. */
    fun waitBefore(step: Step): Long =
        if (step == Step.SURFACE) SURFACE_AFTER_MS else NEXT_STEP_AFTER_MS

    /**
     * Decides what to do with a rebuild cover. Only the same URL with no
     * new load since the cover went up counts; a first frame is required
     * before the cover may lift.
     */
    fun blankGuard(
        blankUrl: String?,
        nowUrl: String?,
        loadsAtBlank: Int,
        loadsNow: Int,
        firstFrameSeen: Boolean,
        playback: Playback,
    ): Cover {
        // A null cover URL means no cover is up, so the check never matches.
        val rebuildUnchanged = blankUrl != null &&
            nowUrl == blankUrl &&
            loadsNow == loadsAtBlank
        return when {
            // A different URL or a newer load means the cover belongs to another load and is left
            // alone.
            !rebuildUnchanged -> Cover.LEAVE
            !firstFrameSeen -> Cover.LEAVE
            // A stopped player can't deliver a first frame, so the cover is left alone rather than
            // lifted.
            playback == Playback.STOPPED -> Cover.LEAVE
            // While buffering, the cover stays up until playback shows again.
            playback == Playback.BUFFERING -> Cover.WAIT
            else -> Cover.LIFT
        }
    }

    fun reason(step: Step, order: Int = ORDER_DEFAULT): String = when (step) {
        Step.SURFACE -> "no picture: surface re-attached"
        Step.REBUILD -> "no picture: player rebuilt"
        // ORDER_DEFAULT and ORDER_SOFTWARE_FIRST both produce the software wording.
        Step.DECODER -> if (order == ORDER_HARDWARE_FIRST) "no picture: hardware decoder" else "no picture: software decoder"
        Step.GIVE_UP -> "no picture: gave up"
    }

    const val ORDER_DEFAULT = 0
    const val ORDER_SOFTWARE_FIRST = 1
    const val ORDER_HARDWARE_FIRST = 2

    data class Decoder(val name: String, val software: Boolean)

    /** Software decoders by codec name prefix. */
    fun looksSoftware(name: String): Boolean =
        name.startsWith("c2.android.", ignoreCase = true) ||
            name.startsWith("OMX.google.", ignoreCase = true) ||
            name.startsWith("c2.google.", ignoreCase = true)

    /**
     * The order that prefers the other kind of decoder than [used], or
     * null when no decoder of that kind exists.
     */
    fun otherOrder(used: String?, decoders: List<Decoder>): Int? {
        // A name in the list gives the known kind; otherwise the name prefix decides, and an
        // unknown or null name counts as hardware.
        val software = decoders.firstOrNull { it.name == used }?.software
            ?: used?.let(::looksSoftware)
            ?: false
        // With no decoder of the other kind there is nothing to switch to.
        decoders.firstOrNull { it.software != software } ?: return null
        return if (software) ORDER_HARDWARE_FIRST else ORDER_SOFTWARE_FIRST
    }

    /** Stable partition: a preference re-orders, an absent preference changes nothing. */
    fun <T> reorder(list: List<T>, order: Int, software: (T) -> Boolean): List<T> {
        // Any other value, ORDER_DEFAULT included, returns the list unchanged.
        if (order != ORDER_SOFTWARE_FIRST && order != ORDER_HARDWARE_FIRST) return list
        val wanted = order == ORDER_SOFTWARE_FIRST
        // partition keeps the original order inside each group, so the platform ranking survives
        // within software and within hardware.
        val (head, tail) = list.partition { software(it) == wanted }
        return head + tail
    }

    /** The ladder runs only on ExoPlayer and not for Plex films. */
    fun applies(exo: Boolean, plexFilm: Boolean): Boolean = exo && !plexFilm

    /** Drives the ladder one poll at a time. */
    class Ladder(private val main: Boolean) {
        var taken: Step? = null
            private set
        private var since = NONE

        val finished: Boolean get() = taken == Step.GIVE_UP

        /** [canSwitchDecoder] is consulted only when the DECODER rung fires. */
        fun tick(nowMs: Long, soundWithoutPicture: Boolean, canSwitchDecoder: () -> Boolean): Step? {
            if (finished) return null
            // Any poll with a picture or without sound resets the timer, so the wait must be
            // continuous.
            if (!soundWithoutPicture) { since = NONE; return null }
            // The first bad poll only starts the clock; no rung fires on it.
            if (since == NONE) { since = nowMs; return null }
            var fired = next(taken, main)
            // SURFACE waits 4 s from the first bad poll; each later rung waits 3 s after the
            // previous one.
            if (nowMs - since < waitBefore(fired)) return null
            // When the decoder can't be switched, the ladder finishes at once instead of firing
            // DECODER.
            if (fired == Step.DECODER && !canSwitchDecoder()) fired = Step.GIVE_UP
            taken = fired
            // Restarting the clock makes the next rung's wait count from this one.
            since = nowMs
            return fired
        }

        /**
         * Long.MIN_VALUE marks no bad poll yet; real poll times are never expected to equal it.
         */
        private companion object { const val NONE = Long.MIN_VALUE }
    }
}
