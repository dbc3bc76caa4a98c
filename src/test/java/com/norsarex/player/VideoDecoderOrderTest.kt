/*
 * Checks that VideoDecoderOrder, given a NoPictureRescue order, reorders the decoder list
 * ExoPlayer gets for a video MIME type. It moves software or hardware decoders to the front and
 * keeps the platform order within each group. ORDER_DEFAULT and audio are expected to keep the
 * platform order. Before each test, three AVC decoders and two AAC decoders are registered with
 * ShadowMediaCodecList.
 */
package com.norsarex.player

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class VideoDecoderOrderTest {

    /**
     * Each codec is marked either software-only or hardware-accelerated, never both, and only
     * video formats get a colour format.
     */
    private fun add(name: String, format: MediaFormat, software: Boolean) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setProfileLevels(arrayOf<CodecProfileLevel>())
        if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
                .setCapabilities(caps.build()).build(),
        )
    }

    @Before
    fun decoders() {
        // MediaCodecUtil caches decoder lists by MIME type, so the cache is cleared before each
        // test's codecs are registered.
        MediaCodecUtil.clearDecoderInfoCache()
        // platform order: hardware, software, hardware
        val video = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)
        add("c2.vendor.avc.decoder", video, software = false)
        add("c2.android.avc.decoder", video, software = true)
        add("c2.other.avc.decoder", video, software = false)
        val audio = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48_000, 2)
        add("c2.vendor.aac.decoder", audio, software = false)
        add("c2.android.aac.decoder", audio, software = true)
    }

    private fun names(order: Int, mime: String) =
        VideoDecoderOrder(order).getDecoderInfos(mime, false, false).map { it.name }

    @Test
    fun ordersVideoDecodersByPreference() {
        // The single software decoder moves to the front, while the two hardware decoders keep
        // their vendor-then-other platform order.
        assertEquals(
            listOf("c2.android.avc.decoder", "c2.vendor.avc.decoder", "c2.other.avc.decoder"),
            names(NoPictureRescue.ORDER_SOFTWARE_FIRST, MimeTypes.VIDEO_H264),
        )
        assertEquals(
            listOf("c2.vendor.avc.decoder", "c2.other.avc.decoder", "c2.android.avc.decoder"),
            names(NoPictureRescue.ORDER_HARDWARE_FIRST, MimeTypes.VIDEO_H264),
        )
        // ORDER_DEFAULT returns exactly the platform order: hardware, software, hardware.
        assertEquals(
            listOf("c2.vendor.avc.decoder", "c2.android.avc.decoder", "c2.other.avc.decoder"),
            names(NoPictureRescue.ORDER_DEFAULT, MimeTypes.VIDEO_H264),
        )
    }

    @Test
    fun audioKeepsThePlatformOrder() {
        // Even with software first, the audio decoders come back in platform order.
        assertEquals(
            listOf("c2.vendor.aac.decoder", "c2.android.aac.decoder"),
            names(NoPictureRescue.ORDER_SOFTWARE_FIRST, MimeTypes.AUDIO_AAC),
        )
    }
}
