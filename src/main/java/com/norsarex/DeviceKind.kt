package com.norsarex

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * TV / TV-Box tespiti — konfigürasyon değil cihaz özelliğinden.
 * Fail-open: tespit edilemezse (exception) true döner.
 */
object DeviceKind {

    /** True on TV boxes and leanback devices; a real handheld phone keeps `false`. */
    fun isTvBox(ctx: Context): Boolean {
        // Any exception here makes the method return true, so an unknown device is treated as a TV
        // box and gets the TV user-agent mark.
        return try {
            val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = ctx.packageManager
            when {
                // A null UiModeManager skips only this check; the feature checks below still run.
                ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> true
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> true
                pm.hasSystemFeature("amazon.hardware.fire_tv") -> true
                // Dokunmatik ekranı ya da ivmeölçeri olmayan cihaz da TV sayılır.
                !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ||
                    !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) -> true
                else -> false
            }
        } catch (_: Throwable) {
            true // fail-open: tespit edilemezse TV davran
        }
    }

    /** True when the device has telephony, a small/normal screen or a battery. */
    fun isHandheldPhone(ctx: Context): Boolean {
        // Each of the three conditions below alone marks the device handheld, so a tablet with a
        // battery also returns true.
        return try {
            val pm = ctx.packageManager
            val size = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val smallScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                size == Configuration.SCREENLAYOUT_SIZE_NORMAL
            // Any of telephony hardware, small screen or battery present -> handheld phone.
            (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || smallScreen || hasBattery(ctx))
        } catch (_: Throwable) {
            // Unlike isTvBox, a failure here returns false, so errors never mark a device as a
            // phone.
            false // fail-closed
        }
    }

    private fun hasBattery(ctx: Context): Boolean {
        return try {
            // A null receiver reads the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything; a null intent counts as no battery.
            val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            intent?.getBooleanExtra(android.os.BatteryManager.EXTRA_PRESENT, false) == true
        } catch (_: Throwable) {
            false
        }
    }

    /** TV cihazlarda UA'ya eklenen işaret. */
    const val UA_MARK = "Canvas-TV"
}
