/*
 * Checks that TvWebView, built from an attribute set as layout inflation would build it, appends
 * DeviceKind.UA_MARK to the normal WebView user agent, but only when DeviceKind sees a TV box.
 */
package com.norsarex

import android.app.Application
import android.content.pm.PackageManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvWebViewTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A new view is built for each check so that it reads the device features as they stand at
     * that moment.
     */
    private fun inflated(): TvWebView = TvWebView(app, Robolectric.buildAttributeSet().build())

    @Test
    fun marksTheUserAgentOnlyOnTv() {
        // The user agent of an ordinary WebView is the baseline that both checks compare against.
        val plain = WebView(app).settings.userAgentString
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true)
        assertEquals(plain, inflated().settings.userAgentString)

        // Leanback alone turns the phone into a TV box, so the expected agent is the plain one, a
        // space, and the mark.
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals("$plain ${DeviceKind.UA_MARK}", inflated().settings.userAgentString)
    }
}
