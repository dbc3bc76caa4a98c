package com.norsarex

import android.content.Context
import android.util.AttributeSet

import com.getcapacitor.CapacitorWebView

// TV-only WebView: UA tag on TV devices.
// Non-TV devices keep a byte-identical UA.
class TvWebView(context: Context, attrs: AttributeSet) : CapacitorWebView(context, attrs) {
    init {
        try {
            // Any exception from this check makes isTvBox return true, so such devices get the
            // mark too.
            if (DeviceKind.isTvBox(context)) {
                val ua = settings.userAgentString
                // The contains check keeps the mark from being appended twice, for example when
                // the settings object already carries it.
                if (!ua.contains(DeviceKind.UA_MARK)) {
                    settings.userAgentString = "$ua ${DeviceKind.UA_MARK}"
                }
            }
        } catch (_: Throwable) {
            // fail-open: never break the WebView over a UA tweak
        }
    }
}
