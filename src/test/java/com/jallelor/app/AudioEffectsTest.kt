/*
 * Checks that the audio effects module finds the media session that is playing, attaches an
 * equalizer, bass boost, virtualizer and loudness enhancer to it, and frees them when told. A
 * Robolectric equalizer shadow reports a device-like level range and five centre frequencies. The
 * play helper fakes the active playback configurations the module reads from AudioManager.
 * Reflection then reads the effects the module holds, to check their settings, whether they are
 * reused, and whether they were released.
 */
package com.jallelor.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.nio.ByteBuffer
import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioEffectsTest.DeviceEqualizer::class])
class AudioEffectsTest {
  /** An equalizer as a device reports it: levels from -15 to +15 dB and five centre frequencies. */
  @Implements(Equalizer::class)
  class DeviceEqualizer : ShadowEqualizer() {
    /**
     * Encodes the ints as the platform encodes effect parameter ids. ByteBuffer equality compares
     * the remaining bytes, so a query matches a key when its bytes match.
     */
    private fun key(vararg ints: Int) = ByteBuffer.wrap(AudioEffect.concatArrays(*ints.map { AudioEffect.intToByteArray(it) }.toTypedArray()))

    /**
     * Answers the two queries the module's band setup makes. Any other query falls through to
     * Robolectric's default behaviour.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
      // Parameter 1 is the equalizer's band level range, returned as two shorts in millibels:
      // -1500 to 1500.
      if (parameter == key(1)) {
        return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(AudioEffect.shortToByteArray(-1500), AudioEffect.shortToByteArray(1500))))
      }
      // filterIndexed keeps the frequency whose index matches the band in key(3, band), so the
      // result has at most one entry.
      val hertz = listOf(60, 230, 910, 3600, 14000).filterIndexed { band, _ -> parameter == key(3, band) }
      // Centre frequencies are reported in milliHertz, so each Hz value is multiplied by 1000.
      if (hertz.isNotEmpty()) return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(hertz[0] * 1000)))
      return super.getDefaultParameter(parameter)
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val media = AudioAttributes.USAGE_MEDIA
  private val effects = module<AudioEffectsModule>(AudioEffectsModule.NAME)

  /**
   * Does not wait, because these module methods settle their promise before they return.
   */
  private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method)
  /** The effects the module holds, which on a device act on the session's sound. */
  private fun <T> held(name: String): T = ReflectionHelpers.getField(effects, name)

  /** Sets what plays: each session id, whether it is playing, and its usage. */
  private fun play(vararg sessions: Triple<Int, Boolean, Int>) {
    val manager = app.getSystemService(AudioManager::class.java)!!
    // Each session gets its own AudioAttributes with only its usage set.
    val attributes = sessions.map { AudioAttributes.Builder().setUsage(it.third).build() }
    shadowOf(manager).setActivePlaybackConfigurationsFor(attributes)
    // The shadow creates one configuration per attributes object, in order, so zip pairs each
    // configuration with its session.
    manager.activePlaybackConfigurations.zip(sessions).forEach { (config, session) ->
      config.handleSessionIdEvent(session.first)
      val state = if (session.second) AudioPlaybackConfiguration.PLAYER_STATE_STARTED else AudioPlaybackConfiguration.PLAYER_STATE_PAUSED
      // Only the state matters here, so the player event is given 0.
      config.handleStateEvent(state, 0)
    }
  }

  @Test
  fun isAvailableAndBandsCarryLabelsAndRange() {
    assertEquals(true, call(effects::isAvailable).value)
    val bands = call(effects::getBands).value as List<*>
    // 3600 Hz is expected as "4k" and 14000 Hz as "14k", while values under 1000 stay plain
    // numbers.
    assertEquals(listOf("60", "230", "910", "4k", "14k"), bands.map { (it as Map<*, *>)["freqLabel"] })
    assertEquals(listOf(0, 1, 2, 3, 4), bands.map { (it as Map<*, *>)["index"] })
    // Every band carries the full range the shadow reports, in millibels.
    assertTrue(bands.all { (it as Map<*, *>)["min"] == -1500 && it["max"] == 1500 })
  }

  /**
   * With null, the "enabled" key is left out entirely, which the disable test treats the same as
   * false.
   */
  private fun config(enabled: Boolean?) = JavaOnlyMap().apply {
    enabled?.let { put("enabled", it) }
    // Ten gains, from -1200 rising by 300 each step to 1500, though the equalizer has five bands.
    put("normGains", JavaOnlyArray().apply { addAll((0 until 10).map { it * 300.0 - 1200 }) })
    put("bass", 40.0); put("surround", 150.0); put("boost", 800.0)
  }

  @Test
  fun applyAttachesToThePlayingMediaSessionAndSetsEveryEffect() {
    // Session 7 is paused and session 9 is playing, both media, so the module is expected to
    // attach to 9.
    play(Triple(7, false, media), Triple(9, true, media))
    assertEquals(true, call { effects.apply(config(true), it) }.value)
    val eq = held<Equalizer>("eq")
    assertEquals(9, held<Int>("attachedSession"))
    // The expected levels rise by about 1012 mB per band, and the outer bands are clamped to the
    // ±1500 range the shadow reports.
    assertEquals(listOf(-1500, -787, 225, 1237, 1500), (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() })
    // A bass of 40 is expected as strength 400, a surround of 150 as strength 1000, and a boost of
    // 800 as a target gain of 800 mB.
    assertEquals(400, held<BassBoost>("bass").roundedStrength.toInt())
    assertEquals(1000, held<Virtualizer>("virt").roundedStrength.toInt())
    assertEquals(800f, held<LoudnessEnhancer>("loud").targetGain)
    assertTrue(eq.enabled)

    // Applying again with the same session must keep the same Equalizer object instead of building
    // a new one.
    call { effects.apply(config(true), it) }
    assertSame(eq, held<Equalizer>("eq"))

    // The only playing player is a game, so the paused media session 7 is chosen. This shows usage
    // matters more than playing state.
    play(Triple(3, true, AudioAttributes.USAGE_GAME), Triple(7, false, media))
    call { effects.apply(config(true), it) }
    assertEquals(7, held<Int>("attachedSession"))
    // A released AudioEffect throws IllegalStateException, so this shows the old equalizer was
    // freed when the session changed.
    assertThrows(IllegalStateException::class.java) { eq.enabled }
  }

  @Test
  fun disablingOrReleasingFreesTheEffects() {
    play(Triple(9, true, media))
    // The three ways to switch the effects off: enabled set to false, enabled left out, and
    // release. Each is tried after a fresh enable.
    for (off in listOf<(TestPromise) -> Unit>({ effects.apply(config(false), it) }, { effects.apply(config(null), it) }, effects::release)) {
      call { effects.apply(config(true), it) }
      val eq = held<Equalizer>("eq")
      assertEquals(true, call(off).value)
      // The field is cleared as well as released, so the next apply builds new effects.
      assertNull(held<Equalizer?>("eq"))
      assertThrows(IllegalStateException::class.java) { eq.enabled }
    }
  }
}
