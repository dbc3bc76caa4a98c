// Stand-in for Capacitor's CapacitorWebView: Capacitor is the host framework and is not served as
// a buildable package. Only the constructor this library calls is here.
package com.getcapacitor

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The WebView that Capacitor's bridge inflates from its layout. */
open class CapacitorWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs)
