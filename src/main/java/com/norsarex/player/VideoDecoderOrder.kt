package com.norsarex.player

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

// Orders video decoders by the software/hardware preference in [order];
// other MIME types keep the platform order.
internal class VideoDecoderOrder(private val order: Int) : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val all = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Audio and other non-video types always keep the platform order.
        if (!MimeTypes.isVideo(mimeType)) return all
        // ORDER_DEFAULT returns the list unchanged; the two preference values move software-only
        // or hardware decoders first.
        return NoPictureRescue.reorder(all, order) { it.softwareOnly }
    }
}
