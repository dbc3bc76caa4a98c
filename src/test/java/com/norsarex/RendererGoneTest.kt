/*
 * Checks that RendererGone keeps only the latest renderer death in app storage, together with a
 * count of deaths since the last take, and that take returns them once and then clears them.
 */
package com.norsarex

import android.app.Application
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RendererGoneTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheLastDeathAndCountsUntilTaken() {
        RendererGone.save(app, didCrash = false, priority = 1, playerActive = false)
        // The second save overwrites the first one's fields, while the count still reaches 2.
        RendererGone.save(app, didCrash = true, priority = 2, playerActive = true)

        val last = RendererGone.take(app)!!
        assertEquals(true, last.getBoolean("didCrash"))
        assertEquals(2, last.getInt("priority"))
        assertEquals(true, last.getBoolean("playerActive"))
        // The sdk field records the SDK level the app is running on.
        assertEquals(Build.VERSION.SDK_INT, last.getInt("sdk"))
        assertEquals(2, last.getInt("count"))
        // The first take cleared what was stored, so a second take finds nothing.
        assertNull(RendererGone.take(app))

        // a take clears the count, so the next death counts from one again
        RendererGone.save(app, didCrash = false, priority = 0, playerActive = false)
        assertEquals(1, RendererGone.take(app)!!.getInt("count"))
    }
}
