/*
 * A React Native module that attaches an equalizer, bass boost, virtualizer and loudness enhancer
 * to the audio session of media playback, or to session 0 when none is found. The four effect
 * fields and attachedSession form shared state. apply rebuilds them whenever the found session
 * differs from attachedSession or no equalizer exists, then pushes levels from the JS config.
 * releaseAll disables and frees them, and release, invalidate and a disabled config all go through
 * it. getBands builds its own short-lived Equalizer only to describe the bands to JS.
 */
package com.jallelor.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/** EQ 多段 + 环绕(Virtualizer) + 重低音(BassBoost) + 响度(LoudnessEnhancer),挂到当前媒体播放的 audioSessionId(找不到时为 0)。
 *  会话变化或尚未挂载时重建;挂载/应用失败时 reject。*/
class AudioEffectsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    private var eq: Equalizer? = null
    private var bass: BassBoost? = null
    private var virt: Virtualizer? = null
    private var loud: LoudnessEnhancer? = null
    /**
     * 0 means both "nothing attached" and the global session, so apply also checks eq == null to
     * tell the two apart.
     */
    private var attachedSession = 0

    override fun getName() = NAME

    @Suppress("UNCHECKED_CAST", "PrivateApi", "BlockedPrivateApi")
    private fun findSessionId(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0
        val am = ctx.getSystemService(AudioManager::class.java) ?: return 0
        try {
            val cfgCls = Class.forName("android.media.AudioPlaybackConfiguration")
            val getConfigs = AudioManager::class.java.getMethod("getActivePlaybackConfigurations")
            val isActive = cfgCls.getMethod("isActive")
            val getSession = cfgCls.getMethod("getSessionId")
            val getAttrs = cfgCls.getMethod("getAudioAttributes")
            val getUsage = AudioAttributes::class.java.getMethod("getUsage")
            val list = getConfigs.invoke(am) as? List<*> ?: return 0
            // -1 marks "none seen yet", and only the first inactive media session is kept.
            // Example: inactive 5 then active 9 returns 9; inactive 5 then inactive 7 returns 5.
            var fallback = -1
            for (cfg in list) {
                val sid = getSession.invoke(cfg) as? Int ?: continue
                if (sid <= 0) continue
                val attrs = getAttrs.invoke(cfg) ?: continue
                val usage = getUsage.invoke(attrs) as? Int ?: continue
                if (usage != AudioAttributes.USAGE_MEDIA) continue
                if (isActive.invoke(cfg) as? Boolean == true) return sid // 优先取正在播放的媒体会话
                if (fallback < 0) fallback = sid
            }
            if (fallback > 0) return fallback
        } catch (_: Throwable) {
            // 反射失败 -> 软降级
        }
        return 0
    }

    /**
     * Every call sits in its own try, so one failing effect does not stop the others from being
     * freed. Nulling the fields makes the next apply re-attach.
     */
    private fun releaseAll() {
        try { eq?.enabled = false } catch (_: Exception) {}
        try { bass?.enabled = false } catch (_: Exception) {}
        try { virt?.enabled = false } catch (_: Exception) {}
        try { loud?.enabled = false } catch (_: Exception) {}
        try { eq?.release() } catch (_: Exception) {}
        try { bass?.release() } catch (_: Exception) {}
        try { virt?.release() } catch (_: Exception) {}
        try { loud?.release() } catch (_: Exception) {}
        eq = null; bass = null; virt = null; loud = null; attachedSession = 0
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // 仅 API 26 及以上启用音效
        promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    }

    @ReactMethod
    fun getBands(promise: Promise) {
        val sid = findSessionId()
        try {
            val e = Equalizer(0, sid) // 临时实例,只用来读取频段信息
            val numBands = e.numberOfBands.toInt()
            val arr = Arguments.createArray()
            // The range is in millibels and is sent to JS as min/max unchanged.
            val minDb = e.getBandLevelRange()[0]
            val maxDb = e.getBandLevelRange()[1]
            for (i in 0 until numBands) {
                // getCenterFreq reports milliHertz, so dividing gives Hz. Example: 60000 gives 60
                // and the label "60"; 14000000 gives 14000 Hz and the label "14k".
                val hz = e.getCenterFreq(i.toShort()) / 1000.0
                val label = if (hz >= 1000) String.format("%.0fk", hz / 1000) else String.format("%.0f", hz)
                val m = Arguments.createMap()
                m.putInt("index", i); m.putString("freqLabel", label)
                m.putInt("min", minDb.toInt()); m.putInt("max", maxDb.toInt())
                arr.pushMap(m)
            }
            e.release()
            promise.resolve(arr)
        } catch (ex: Exception) {
            promise.reject("eq_error", ex.message ?: "EQ 初始化失败")
        }
    }

    @ReactMethod
    fun apply(cfg: ReadableMap, promise: Promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { promise.resolve(false); return }
        // A missing key counts as disabled, so an empty config frees every effect and resolves
        // true.
        val enabled = if (cfg.hasKey("enabled")) cfg.getBoolean("enabled") else false
        if (!enabled) { releaseAll(); promise.resolve(true); return }

        val sid = findSessionId()
        if (sid != attachedSession || eq == null) {
            releaseAll()
            try {
                eq = Equalizer(0, sid)
                bass = BassBoost(0, sid)
                virt = Virtualizer(0, sid)
                // A LoudnessEnhancer failure is tolerated: loud stays null and the boost step is
                // skipped. A failure in any of the other three frees the partial set and rejects.
                try { loud = LoudnessEnhancer(sid) } catch (_: Exception) { loud = null }
                attachedSession = sid
            } catch (ex: Exception) {
                releaseAll()
                promise.reject("attach_error", ex.message ?: "音效挂载失败"); return
            }
        }
        try {
            val e = eq!!
            e.enabled = true
            val n = e.numberOfBands.toInt()
            val normGains = if (cfg.hasKey("normGains")) cfg.getArray("normGains") else null
            val len = normGains?.size() ?: 0
            val bandRange = e.bandLevelRange
            val minDb = bandRange[0]; val maxDb = bandRange[1]
            for (i in 0 until n) {
                val gDb = if (len > 0) {
                    // Spreads the normGains array across the n device bands by linear
                    // interpolation. Example: with n=5 and len=3, band 1 gives pos 0.5, lo 0, hi 1
                    // and frac 0.5, so it takes the mean of entries 0 and 1. The n==1 case avoids
                    // dividing by zero and uses entry 0.
                    val pos = i.toDouble() / (if (n == 1) 1.0 else (n - 1).toDouble()) * (len - 1)
                    val lo = pos.toInt(); val hi = minOf(len - 1, lo + 1); val frac = (pos - lo).toFloat()
                    val v = normGains!!.getInt(lo) * (1 - frac) + normGains.getInt(hi) * frac
                    (v * 1.5f).toInt()
                } else 0
                // Clamps to the device range in millibels. Example: with a range of -1500..1500, a
                // computed 2000 is set as 1500.
                val clamped = gDb.coerceIn(minDb.toInt(), maxDb.toInt()).toShort()
                e.setBandLevel(i.toShort(), clamped)
            }
            val b = bass!!; b.enabled = true
            val bassPct = if (cfg.hasKey("bass")) cfg.getInt("bass") else 0
            // Maps a 0..100 percent onto the effect's 0..1000 strength scale, so 55 becomes 550.
            b.setStrength((bassPct.coerceIn(0, 100) * 1000 / 100).toShort())
            val v = virt!!; v.enabled = true
            val surrPct = if (cfg.hasKey("surround")) cfg.getInt("surround") else 0
            v.setStrength((surrPct.coerceIn(0, 100) * 1000 / 100).toShort())
            loud?.let { l ->
                l.enabled = true
                val boostPct = if (cfg.hasKey("boost")) cfg.getInt("boost") else 0
                // Target gain in millibels, capped at 6000.
                l.setTargetGain(boostPct.coerceIn(0, 6000))
            }
            promise.resolve(true)
        } catch (ex: Exception) {
            // The effects stay attached after a failure here; only enabled=false, release or
            // invalidate frees them.
            promise.reject("apply_error", ex.message ?: "音效应用失败")
        }
    }

    @ReactMethod
    fun release(promise: Promise) { releaseAll(); promise.resolve(true) }

    /**
     * Frees the effects when the React instance tears the module down.
     */
    override fun invalidate() { super.invalidate(); releaseAll() }

    companion object { const val NAME = "AudioEffects" }
}
