package com.norsarex.player

/**
 * When a film should be parked on leaving the app instead of being left to play on.
 *
 * Two boundaries:
 *
 *  - EXO only. Other players are left alone when the app goes to the background.
 *
 *  - MAIN, non-live film only.
 */
object BackgroundFilmRule {

    /** How long after returning to the app we wait before preparing the parked film again. */
    const val RETURN_PREPARE_DELAY_MS = 1500L

    /** True if the app being stopped should park the film rather than let it run. */
    fun parks(appStopped: Boolean, main: Boolean, live: Boolean, exo: Boolean): Boolean =
        appStopped && main && !live && exo

    /**
     * Coming back. Nothing parked means nothing to do; parked without a stream means
     * the parked state is dropped. PREPARE_PAUSED re-opens the stream and holds it
     * paused, so resuming is a deliberate tap, not the player deciding for the user.
     */
    enum class Return { NOTHING, FORGET, PREPARE_PAUSED }

    /**
     * Parked is checked first, so a missing stream only matters when something was parked.
     */
    fun onReturn(parked: Boolean, hasStream: Boolean): Return = when {
        !parked -> Return.NOTHING
        // Without a stream there is nothing to reopen, so the parked state is dropped instead.
        !hasStream -> Return.FORGET
        else -> Return.PREPARE_PAUSED
    }
}
