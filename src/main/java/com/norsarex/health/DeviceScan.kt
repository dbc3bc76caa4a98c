package com.norsarex.health

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.Display

import org.json.JSONObject

// The "what this device can do" scan: a decoder probe (codecs + 10-bit), the display
// (resolution, refresh and the HDR formats the display itself reports), CPU, storage,
// the active network as a type, and the Wi-Fi link when on Wi-Fi.
object DeviceScan {
    private const val TAG = "Canvas-DeviceScan"

    // Video types probed for decoders, in report order.
    val VIDEO_TYPES = listOf(
        "avc" to MediaFormat.MIMETYPE_VIDEO_AVC,
        "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
        "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
        "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
        "dolbyVision" to MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION,
    )

    /**
     * Per-section shape:
     *   "vitals"  { model, sdk, cpuCores, memAvailMb, memTotalMb, lowMemory, lowRamDevice,
     *               storageFreeMb, wired, online, wifiRssi?, wifiLinkMbps?, wifiFreqMhz? }
     *   "storage" { totalBytes }                                  // data partition capacity
     *   "cpu"     { cores, abis[], is64bit }
     *   "display" { widthPx, heightPx, refreshHz, maxWidthPx, maxHeightPx, hdr[] }
     *   "codecs"  { <name>: { decoder, hardware, tenBit, uhd } … }
     *   "network" { type, vpn, validated, downKbps? }             // type ∈ wifi|ethernet|…
     *   "wifi"    { rxLinkMbps?, standard? }                      // API 29+
     *
     * Any probe can throw on hardened/odd firmware; every section is independent and
     * one failure never blocks the rest (a failed section is simply absent).
     */
    fun read(context: Context): JSONObject {
        val report = JSONObject()
        part(report, "vitals") { vitals(context) }
        part(report, "storage") { storage() }
        part(report, "cpu") { cpu() }
        part(report, "display") { display(context) }
        part(report, "codecs") { codecs() }
        part(report, "network") { network(context) }
        part(report, "wifi") { wifi(context) }
        return report
    }

    // One independent section probe; absence is honest and never blocks the rest.
    private inline fun part(report: JSONObject, key: String, probe: () -> JSONObject?) {
        try {
            // A probe that returns null leaves its key absent, just like a probe that throws.
            probe()?.let { report.put(key, it) }
        } catch (t: Throwable) {
            Log.w(TAG, "$key unknown (${t.javaClass.simpleName})")
        }
    }

    // link speed in Mbps; missing, non-positive or above 100000 is treated as unknown
    fun linkOf(mbps: Int?): Int? = if (mbps != null && mbps in 1..100_000) mbps else null

    // Name-based guess whether a codec is software, used below API 29 where
    // isHardwareAccelerated isn't available.
    fun looksSoftware(name: String): Boolean {
        val lower = name.lowercase()
        return lower.startsWith("omx.google.") ||
            lower.startsWith("c2.android.") ||
            lower.startsWith("omx.ffmpeg.") ||
            lower.contains(".sw.") || lower.endsWith(".sw") ||
            lower.contains("-sw.") || lower.contains("software")
    }

    private fun vitals(ctx: Context): JSONObject = JSONObject().apply {
        // The model string is capped at 80 characters to keep the report size bounded.
        put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
        put("sdk", Build.VERSION.SDK_INT)
        put("cpuCores", Runtime.getRuntime().availableProcessors())
        // Each vitals group has its own try, so a failure in memory, storage or connectivity drops
        // only that group's fields.
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            put("memAvailMb", mi.availMem / MIB)
            put("memTotalMb", mi.totalMem / MIB)
            put("lowMemory", mi.lowMemory)
            put("lowRamDevice", am.isLowRamDevice)
        } catch (_: Throwable) {}
        try {
            val st = StatFs(Environment.getDataDirectory().path)
            put("storageFreeMb", st.availableBlocksLong * st.blockSizeLong / MIB)
        } catch (_: Throwable) {}
        // connectivity: "wired" (ethernet) and "online", plus link signal when on wifi.
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            var online = false
            var wired = false
            var wifi = false
            if (caps != null) {
                online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                wired = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
            // wired and online are written before the Wi-Fi read, so a Wi-Fi failure still leaves
            // them in the report. With no active network, both are false.
            try {
                put("wired", wired)
                put("online", online)
            } catch (_: Throwable) {}
            if (wifi) {
                // The WifiManager is fetched from the application context, not the caller's
                // context.
                val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION") // legacy read of the current connection
                val ti = wm.connectionInfo
                ti?.let {
                    val rssi = it.rssi
                    // An RSSI outside -126..-1 dBm is dropped, so an unset value (0 or a large
                    // sentinel) never reaches the report.
                    if (rssi in -126 until 0) put("wifiRssi", rssi)
                    linkOf(it.linkSpeed)?.let { speed -> put("wifiLinkMbps", speed) }
                    if (it.frequency > 0) put("wifiFreqMhz", it.frequency)
                }
            }
        } catch (_: Throwable) {}
    }

    // data-partition capacity
    private fun storage(): JSONObject {
        val st = StatFs(Environment.getDataDirectory().path)
        return JSONObject().put("totalBytes", st.totalBytes)
    }

    private fun cpu(): JSONObject {
        val abis = org.json.JSONArray()
        for (a in Build.SUPPORTED_ABIS) abis.put(a)
        return JSONObject()
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("abis", abis)
            .put("is64bit", Build.SUPPORTED_64_BIT_ABIS.isNotEmpty())
    }

    private fun display(context: Context): JSONObject? {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return null
        val d = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        val mode = d.mode
        val out = JSONObject()
            .put("widthPx", mode.physicalWidth)
            .put("heightPx", mode.physicalHeight)
            .put("refreshHz", Math.round(mode.refreshRate * 100) / 100.0)
        // the panel's ceiling, not just the current mode — a TV running 1080p with a 4K
        // panel should still hear about the 4K.
        var maxW = mode.physicalWidth
        var maxH = mode.physicalHeight
        for (m in d.supportedModes) {
            // The area is multiplied as Long so a large mode cannot overflow Int. Ties keep the
            // mode seen first, and the current mode is the starting point, so the maximum is never
            // smaller than the current mode.
            if (m.physicalWidth.toLong() * m.physicalHeight > maxW.toLong() * maxH) {
                maxW = m.physicalWidth
                maxH = m.physicalHeight
            }
        }
        out.put("maxWidthPx", maxW).put("maxHeightPx", maxH)
        // HDR formats the display reports.
        val hdr = org.json.JSONArray()
        try {
            // Only the four known HDR types are named. Other values are dropped, so hdr can be
            // empty even when the display reports something.
            d.hdrCapabilities?.supportedHdrTypes?.forEach { t ->
                hdrName(t)?.let(hdr::put)
            }
        } catch (_: Throwable) {}
        out.put("hdr", hdr)
        return out
    }

    fun hdrName(type: Int): String? = when (type) {
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolbyVision"
        Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
        Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10plus"
        else -> null
    }

    private fun codecs(): JSONObject {
        val out = JSONObject()
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for ((name, mime) in VIDEO_TYPES) {
            var decoder = false
            var hardware = false
            var uhd = false
            var tenBit = false
            for (info in list) {
                if (info.isEncoder) continue
                // One codec whose supportedTypes throws is skipped without hiding the other
                // decoders.
                val supported = try {
                    info.supportedTypes
                } catch (_: Throwable) {
                    continue
                }
                // Mime types are matched ignoring case because codecs can report them in mixed
                // case.
                if (supported.none { it.equals(mime, ignoreCase = true) }) continue
                decoder = true
                // Whether the codec is hardware is asked directly: the platform's own
                // answer on API 29+, the name convention below that.
                val platformHw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated
                } else {
                    !looksSoftware(info.name)
                }
                if (platformHw) hardware = true
                // Below API 29 the software test is only a name guess, so a vendor software
                // decoder with an unusual name can count as hardware here. Software decoders are
                // skipped, so uhd and tenBit only ever reflect hardware decoders.
                if (!platformHw) continue
                // Capability queries can throw on some firmware. Such a codec still counts as a
                // decoder and as hardware, but adds nothing to uhd or tenBit.
                try {
                    val caps = info.getCapabilitiesForType(mime)
                    val vc = caps.videoCapabilities
                    if (vc != null) {
                        // A decoder counts as UHD if it takes either 3840x2160 or 4096x2160, so a
                        // decoder that only handles DCI 4K still counts.
                        if (vc.isSizeSupported(3840, 2160) || vc.isSizeSupported(4096, 2160)) {
                            uhd = true
                        }
                    }
                    // 10-bit support is read from the codec's advertised profile list.
                    if (caps.profileLevels.any { tenBitProfile(mime, it.profile) }) {
                        tenBit = true
                    }
                } catch (_: Throwable) {
                }
            }
            // Every type in VIDEO_TYPES always gets an entry, with all flags false when no decoder
            // matches.
            out.put(
                name,
                JSONObject()
                    .put("decoder", decoder)
                    .put("hardware", hardware)
                    .put("uhd", uhd)
                    .put("tenBit", tenBit),
            )
        }
        return out
    }

    // Whether a profile is a 10-bit one for the given type; the values are
    // MediaCodecInfo.CodecProfileLevel constants.
    fun tenBitProfile(mime: String, profile: Int): Boolean = when (mime) {
        MediaFormat.MIMETYPE_VIDEO_HEVC -> profile == HEVC_MAIN10 ||
            profile == HEVC_MAIN10_HDR10 || profile == HEVC_MAIN10_HDR10_PLUS
        MediaFormat.MIMETYPE_VIDEO_AV1 -> profile == AV1_MAIN10 ||
            profile == AV1_MAIN10_HDR10
        MediaFormat.MIMETYPE_VIDEO_VP9 -> profile == VP9_PROFILE2 ||
            profile == VP9_PROFILE2_HDR
        // Any Dolby Vision decoder counts as 10-bit whatever profiles it lists, because no Dolby
        // Vision profile is checked here.
        MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION -> true
        else -> false
    }

    /**
     * These values are per codec family and repeat across families (0x02 is both HEVC Main10 and
     * AV1 Main10), so they only mean something next to the mime they are paired with in
     * tenBitProfile.
     */
    private const val HEVC_MAIN10 = CodecProfileLevel.HEVCProfileMain10
    private const val HEVC_MAIN10_HDR10 = CodecProfileLevel.HEVCProfileMain10HDR10
    private const val HEVC_MAIN10_HDR10_PLUS = CodecProfileLevel.HEVCProfileMain10HDR10Plus
    private const val AV1_MAIN10 = CodecProfileLevel.AV1ProfileMain10
    private const val AV1_MAIN10_HDR10 = CodecProfileLevel.AV1ProfileMain10HDR10
    private const val VP9_PROFILE2 = CodecProfileLevel.VP9Profile2
    private const val VP9_PROFILE2_HDR = CodecProfileLevel.VP9Profile2HDR

    // The active network as a type, plus VPN, validation and the estimated downstream rate.
    private fun network(context: Context): JSONObject? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
        // No active network still produces a section, with type "none", so "offline" is told apart
        // from a failed probe, which leaves the section out.
        val net = cm.activeNetwork ?: return JSONObject().put("type", "none")
        val caps = cm.getNetworkCapabilities(net) ?: return JSONObject().put("type", "unknown")
        // The order sets priority. A network with both Ethernet and Wi-Fi transports reports
        // "ethernet", and a VPN over Wi-Fi reports "wifi", with the VPN shown only through the
        // separate "vpn" flag.
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val out = JSONObject()
            .put("type", type)
            .put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            .put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        val kbps = caps.linkDownstreamBandwidthKbps
        // A bandwidth of 0 or less means no estimate was given, so downKbps is left out rather
        // than reported as zero.
        if (kbps > 0) out.put("downKbps", kbps)
        return out
    }

    // Wi-Fi's negotiated rate + generation from the live connection's TransportInfo
    // (API 29+). Absent below 29, off Wi-Fi, or when nothing usable is reported.
    private fun wifi(context: Context): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val info = caps.transportInfo as? WifiInfo ?: return null
        val out = JSONObject()
        linkOf(info.rxLinkSpeedMbps)?.let { out.put("rxLinkMbps", it) }
        // wifiStandard only exists from API 30, so on API 29 only rxLinkMbps can appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && info.wifiStandard > 0) {
            out.put("standard", info.wifiStandard) // ScanResult.WIFI_STANDARD_* value
        }
        // An empty object becomes null, so part() leaves "wifi" out instead of storing {}.
        return if (out.length() == 0) null else out
    }

    /**
     * This is one MiB in bytes. The Long type keeps the byte-to-MB division in Long, for example
     * 4294967296 / 1048576 = 4096.
     */
    private const val MIB = 1024L * 1024L
}
