package com.norsarex

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.webkit.WebView

import com.getcapacitor.JSObject

/**
 * Renderer ölüm tanılaması veri toplama.
 *
 * Ölüm anının bağlamını (bellek durumu, cihaz, WebView sürümü, oynatıcı durumu)
 * kalıcılaştırır; sonraki açılışta okunabilir.
 *
 * Veri modeli: en SON ölümü SharedPreferences'ta tutar (üzerine yazar); 'count' her
 * ölümde artar. Okuma tek seferliktir (take = oku+sil).
 */
object RendererGone {

    private const val PREFS = "canvas_renderer_gone"
    private const val MIB = 1024L * 1024L

    /** Ölüm anını kaydet (memInfo + 1 commit).
     *  En son ölüm kazanır; sayaç her ölümde artar. */
    fun save(ctx: Context, didCrash: Boolean, priority: Int, playerActive: Boolean) {
        // Every failure is swallowed, so recording a renderer death can never throw into the
        // caller.
        try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // If the ActivityManager is missing, the memory fields keep MemoryInfo defaults and
            // are stored as zero.
            val mi = ActivityManager.MemoryInfo()
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi)
            // Each save overwrites the previous record, and count is the only field carried
            // forward, read before the write and incremented.
            prefs.edit()
                .putLong("at", System.currentTimeMillis())
                .putBoolean("didCrash", didCrash)
                .putInt("priority", priority)
                .putBoolean("playerActive", playerActive)
                .putString("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                .putInt("sdk", Build.VERSION.SDK_INT)
                .putLong("totalMemMb", mi.totalMem / MIB)
                .putLong("availMemMb", mi.availMem / MIB)
                .putBoolean("lowMemory", mi.lowMemory)
                .putString("webView", webViewVersion())
                .putInt("count", prefs.getInt("count", 0) + 1)
                .commit() // senkron yazım
        } catch (_: Throwable) {}
    }

    /** En son ölüm kaydını oku ve SİL (tek sefer) — yoksa null. */
    fun take(ctx: Context): JSObject? {
        return try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // "at" marks whether a record exists; without it nothing was saved or it was already
            // taken.
            if (!prefs.contains("at")) return null
            val out = JSObject()
                .put("at", prefs.getLong("at", 0))
                .put("didCrash", prefs.getBoolean("didCrash", false))
                .put("priority", prefs.getInt("priority", -1))
                .put("playerActive", prefs.getBoolean("playerActive", false))
                .put("model", prefs.getString("model", "") ?: "")
                .put("sdk", prefs.getInt("sdk", 0))
                .put("totalMemMb", prefs.getLong("totalMemMb", 0))
                .put("availMemMb", prefs.getLong("availMemMb", 0))
                .put("lowMemory", prefs.getBoolean("lowMemory", false))
                .put("webView", prefs.getString("webView", "") ?: "")
                .put("count", prefs.getInt("count", 1))
            // Clearing also resets count, so the next save starts again at 1; the record is
            // returned only after the clear is committed.
            prefs.edit().clear().commit()
            out
        } catch (_: Throwable) {
            null
        }
    }

    private fun webViewVersion(): String =
        try {
            // getCurrentWebViewPackage exists only from API 26, so older devices store an empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val p = WebView.getCurrentWebViewPackage()
                if (p != null) "${p.packageName} ${p.versionName}" else ""
            } else ""
        } catch (_: Throwable) { "" }
}
