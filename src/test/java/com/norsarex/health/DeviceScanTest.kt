/*
 * Checks DeviceScan.read, which returns a JSONObject with one section per probe. The tests set up
 * fake codecs, display HDR and network state first. The decoder helper registers a video decoder
 * with ShadowMediaCodecList, onWifi attaches Wi-Fi capabilities to the active network, and
 * sections lists the top-level keys so each test can compare which probes produced output. The
 * last test calls the rule helpers tenBitProfile and linkOf directly.
 */
package com.norsarex.health

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.view.Display
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceScanTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * These are the sections expected when every probe succeeds on Wi-Fi; the other tests take
     * sections away from this set.
     */
    private val all = setOf("vitals", "storage", "cpu", "display", "codecs", "network", "wifi")

    /**
     * Every decoder gets the same 3840x2160 maximum and one profile at HEVC Main tier level 5.1.
     * The software-only flag is always the opposite of hardware, so the UHD and 10-bit differences
     * the test expects come from the hardware flag and the profile alone.
     */
    private fun decoder(name: String, mime: String, hardware: Boolean, profile: Int) =
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(
                            MediaFormat.createVideoFormat(mime, 1920, 1080).apply {
                                setInteger(MediaFormat.KEY_MAX_WIDTH, 3840)
                                setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160)
                            },
                        )
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .setProfileLevels(
                            arrayOf(CodecProfileLevel().apply { this.profile = profile; level = CodecProfileLevel.HEVCMainTierLevel51 }),
                        )
                        .build(),
                ).build(),
        )

    private fun onWifi() {
        // Link speed 866 and Wi-Fi standard 6 are expected back in the wifi section as rxLinkMbps
        // and standard.
        val info = WifiInfo.Builder().build().apply { rxLinkSpeedMbps = 866; wifiStandard = 6 }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The 50,000 kbps downstream bandwidth is expected to appear as downKbps 50000 in the
        // network section.
        shadowOf(caps).setLinkDownstreamBandwidthKbps(50_000)
        shadowOf(caps).setTransportInfo(info)
        // The capabilities go on cm.activeNetwork so the scan sees Wi-Fi with internet. No
        // validated capability is added, so validated reads false.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun JSONObject.sections() = keys().asSequence().toSet()

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    fun readsWhatTheDeviceCanDo() {
        decoder("c2.vendor.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true, CodecProfileLevel.HEVCProfileMain10)
        // VP9 Profile2 is a 10-bit profile, yet this software decoder is expected to report tenBit
        // false.
        decoder("c2.android.vp9.decoder", MediaFormat.MIMETYPE_VIDEO_VP9, false, CodecProfileLevel.VP9Profile2)
        val display = (app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        // Only HDR10 is declared, so the hdr array is expected to hold just "hdr10".
        shadowOf(display).setDisplayHdrCapabilities(
            Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10, 99,
        )
        onWifi()

        val scan = DeviceScan.read(app)

        assertEquals(all, scan.sections())
        assertEquals(true, scan.getJSONObject("vitals").getBoolean("online"))
        val shown = scan.getJSONObject("display")
        assertEquals(listOf(1920, 1080), listOf(shown.getInt("widthPx"), shown.getInt("heightPx")))
        assertEquals("[\"hdr10\"]", shown.getJSONArray("hdr").toString())
        val codecs = scan.getJSONObject("codecs")
        assertEquals("""{"decoder":true,"hardware":true,"uhd":true,"tenBit":true}""", codecs.getJSONObject("hevc").toString())
        // a software decoder counts as a decoder but adds no hardware, UHD or 10-bit
        assertEquals("""{"decoder":true,"hardware":false,"uhd":false,"tenBit":false}""", codecs.getJSONObject("vp9").toString())
        // No AVC decoder is registered, yet the avc entry still appears, with decoder false.
        assertFalse(codecs.getJSONObject("avc").getBoolean("decoder"))
        assertEquals("""{"type":"wifi","vpn":false,"validated":false,"downKbps":50000}""", scan.getJSONObject("network").toString())
        assertEquals("""{"rxLinkMbps":866,"standard":6}""", scan.getJSONObject("wifi").toString())
    }

    @Test
    fun offlineReportsNoneAndNoWifi() {
        // With no active network the device is offline: the network type is none, vitals reports
        // online false, and the wifi section is missing.
        shadowOf(cm).setActiveNetworkInfo(null)
        val scan = DeviceScan.read(app)
        assertEquals(all - "wifi", scan.sections())
        assertEquals("""{"type":"none"}""", scan.getJSONObject("network").toString())
        assertEquals(false, scan.getJSONObject("vitals").getBoolean("online"))
    }

    @Test
    fun aFailingProbeLeavesOnlyItsSectionOut() {
        onWifi()
        // This wrapper throws a SecurityException only for the display service. The scan is
        // expected to drop just the display section and keep all the others, so one probe failing
        // does not stop the rest.
        val noDisplay = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.DISPLAY_SERVICE) throw SecurityException(name) else super.getSystemService(name)
        }
        assertEquals(all - "display", DeviceScan.read(noDisplay).sections())
    }

    @Test
    fun tenBitProfilesAndLinkSpeedsAreReadPerRule() {
        // 0x02 is Main10 for HEVC and AV1 but plain Main for AVC and Profile 1 for VP9
        assertTrue(DeviceScan.tenBitProfile(MediaFormat.MIMETYPE_VIDEO_AV1, 0x02))
        // The same value 0x02 gives different answers by MIME type, so tenBitProfile must read the
        // profile number together with the codec.
        assertFalse(DeviceScan.tenBitProfile(MediaFormat.MIMETYPE_VIDEO_AVC, 0x02))
        assertFalse(DeviceScan.tenBitProfile(MediaFormat.MIMETYPE_VIDEO_VP9, 0x02))
        // Dolby Vision counts as 10-bit whatever the profile, even 0.
        assertTrue(DeviceScan.tenBitProfile(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, 0))
        // linkOf gives null for 0 and for 100,001 but keeps 100,000, so the upper end of its range
        // is inclusive.
        assertNull(DeviceScan.linkOf(0))
        assertNull(DeviceScan.linkOf(100_001))
        assertEquals(100_000, DeviceScan.linkOf(100_000))
    }
}
