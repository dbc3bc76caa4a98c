/*
 * Checks under Robolectric how DeviceKind sorts a device into a TV box or a handheld phone, using
 * system features, the UI mode, a sticky battery broadcast and the screen-size qualifier. Each
 * test first calls features, which sets all five features DeviceKind reads. That way a feature
 * turned on by an earlier step never carries into the next check.
 */
package com.norsarex

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BatteryManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceKindTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Gives the device the named features and takes the rest of those DeviceKind reads away. */
    private fun features(vararg on: String) {
        // Every feature in the list is set, and only those named in on are turned on, so
        // features() with no arguments turns all five off.
        val pm = shadowOf(app.packageManager)
        for (f in listOf(
            PackageManager.FEATURE_LEANBACK, "amazon.hardware.fire_tv", PackageManager.FEATURE_TELEPHONY,
            PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_SENSOR_ACCELEROMETER,
        )) pm.setSystemFeature(f, f in on)
    }

    /**
     * A phone here has both a touchscreen and an accelerometer; the TV tests expect a device that
     * lacks either one to count as a TV box.
     */
    private val phone = arrayOf(PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_SENSOR_ACCELEROMETER)

    @Test
    fun tellsTvBoxFromPhone() {
        features(*phone)
        assertFalse(DeviceKind.isTvBox(app))
        // Switching the UI mode to television turns the same phone into a TV box, so the UI mode
        // alone is enough.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(DeviceKind.isTvBox(app))
    }

    @Test
    fun eachTvMarkAloneMakesATvBox() {
        // Each case holds exactly one TV mark: leanback, the Fire TV feature, a missing
        // accelerometer, or a missing touchscreen.
        for (on in listOf(
            arrayOf(*phone, PackageManager.FEATURE_LEANBACK),
            arrayOf(*phone, "amazon.hardware.fire_tv"),
            arrayOf(PackageManager.FEATURE_TOUCHSCREEN),
            arrayOf(PackageManager.FEATURE_SENSOR_ACCELEROMETER),
        )) {
            features(*on)
            assertTrue(on.joinToString(), DeviceKind.isTvBox(app))
        }
    }

    /**
     * The large qualifier stops screen size from marking the device as handheld, so telephony is
     * the only mark this test changes.
     */
    @Test
    @Config(qualifiers = "large")
    fun tellsHandheldPhone() {
        features()
        assertFalse(DeviceKind.isHandheldPhone(app))
        features(PackageManager.FEATURE_TELEPHONY)
        assertTrue(DeviceKind.isHandheldPhone(app))
    }

    @Test
    @Config(qualifiers = "large")
    fun batteryAloneMarksHandheld() {
        features()
        // A battery-changed broadcast with EXTRA_PRESENT true, sent with no telephony, is still
        // expected to make the device handheld.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true))
        assertTrue(DeviceKind.isHandheldPhone(app))
    }

    @Test
    @Config(qualifiers = "small")
    fun smallScreenAloneMarksHandheld() {
        features()
        // With the small qualifier and every feature off, screen size alone is expected to mark
        // the device as handheld.
        assertTrue(DeviceKind.isHandheldPhone(app))
    }
}
