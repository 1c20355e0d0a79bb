/*
 * Checks the home screen playback widget. Pushing a track draws its text, the play or pause icon
 * and a cover image that is scaled down. Placing and removing widgets switches the module's active
 * flag. Taps on the widget buttons go to the provider as broadcasts. The provider and
 * WidgetMediaReceiver then both turn a tap into a pair of media button key presses. Widgets are
 * created through Robolectric's AppWidgetManager shadow, covers come from a local plain HTTP
 * server, and broadcasts are read after the main looper is idled.
 */
package com.jallelor.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the cover be decoded and scaled as real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackWidgetTest {
  private val app = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private val server = MockWebServer()

  @After
  fun stopServer() = server.shutdown()

  /**
   * Places one widget of the provider with its layout, which runs the provider's update. Returns
   * that widget's id.
   */
  private fun place(): Int = widgets.createWidgets(PlaybackWidgetProvider::class.java, R.layout.widget_playback, 1)[0]
  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  /**
   * Gives the resource id the icon was built from, so the play and pause drawables can be
   * compared.
   */
  private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId

  private fun push(title: String?, artist: String?, playing: Boolean, cover: String?): Any? {
    val promise = TestPromise()
    // module() launches MainActivity again, which gives the module a live React context. The push
    // settles from a worker, so it is awaited.
    module<PlaybackWidgetModule>("PlaybackWidget").pushPlaybackState(title, artist, playing, cover, promise)
    return promise.await().value
  }

  @Test
  fun pushShowsTrackPlayStateAndCover() {
    // A 1200×900 image of opaque pixels that change with each index, so the cover has to be
    // downscaled.
    val pixels = IntArray(1200 * 900) { 0xFF000000.toInt() or (it * 2654435) }
    val png = ByteArrayOutputStream()
    Bitmap.createBitmap(pixels, 1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
    server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
    val id = place()

    assertEquals(true, push("Song", "Singer", true, server.url("/cover.png").toString()))
    var view = widgets.getViewFor(id)
    assertEquals("Song", view.text(R.id.widget_title))
    assertEquals("Singer", view.text(R.id.widget_artist))
    assertEquals(R.drawable.ic_widget_pause, view.icon(R.id.widget_play_pause))
    val cover = view.findViewById<ImageView>(R.id.widget_cover)!!.drawable as BitmapDrawable
    // The drawn cover must be scaled down to at most 256 pixels wide.
    assertTrue(cover.bitmap.width in 1..256)

    // With no cover URL, the push still resolves true and only the play state changes.
    assertEquals(true, push("Song", "Singer", false, null))
    view = widgets.getViewFor(id)
    assertEquals(R.drawable.ic_widget_play, view.icon(R.id.widget_play_pause))
  }

  @Test
  fun coverThatCannotBeFetchedStillPushesTheTextAndResolvesFalse() {
    // The cover request fails, so the push resolves false, but the title and artist are still
    // drawn.
    server.enqueue(MockResponse().setResponseCode(404))
    val id = place()
    assertEquals(false, push(null, "Singer", true, server.url("/missing.png").toString()))
    val view = widgets.getViewFor(id)
    // A null title falls back to the app's default title.
    assertEquals("BRAROLIN 音乐", view.text(R.id.widget_title))
    assertEquals("Singer", view.text(R.id.widget_artist))
  }

  @Test
  fun placingShowsPlaceholdersAndEnableDisableSwitchTheActiveFlag() {
    val widget = module<PlaybackWidgetModule>("PlaybackWidget")
    fun active() = TestPromise().also { widget.isWidgetActive(it) }.value
    // The flag is false before any widget exists, and placing the first one sets it.
    assertEquals(false, active())

    val view = widgets.getViewFor(place())
    assertEquals("BRAROLIN 音乐", view.text(R.id.widget_title))
    assertEquals("添加到桌面即可控制播放", view.text(R.id.widget_artist))
    assertEquals(true, active())
    // The provider's disabled and enabled broadcasts set the flag directly, whether or not widgets
    // exist.
    PlaybackWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    assertEquals(false, active())
    PlaybackWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
    assertEquals(true, active())
  }

  private fun sent(action: String): List<Intent> {
    // Idling first delivers anything still queued. Clearing afterwards means the next call sees
    // only new broadcasts.
    shadowOf(Looper.getMainLooper()).idle()
    val intents = shadowOf(app).broadcastIntents.filter { it.action == action }
    shadowOf(app).clearBroadcastIntents()
    return intents
  }

  @Test
  fun tapsReachTheProviderAndBothReceiversSendMediaKeyPresses() {
    val view = widgets.getViewFor(place())
    val taps = listOf(
      Triple(R.id.widget_prev, PlaybackWidgetProvider.ACTION_PREV, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
      Triple(R.id.widget_play_pause, PlaybackWidgetProvider.ACTION_TOGGLE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
      Triple(R.id.widget_next, PlaybackWidgetProvider.ACTION_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT),
    )
    for ((button, action, key) in taps) {
      // A click fires the button's pending intent, which Robolectric records as a broadcast.
      view.findViewById<View>(button)!!.performClick()
      val tap = sent(action).single()
      // The tap is sent explicitly to the provider component, not as an open broadcast.
      assertEquals(ComponentName(app, PlaybackWidgetProvider::class.java), tap.component)
      // Both receivers must handle the same tap intent the same way.
      for (receiver in listOf(PlaybackWidgetProvider(), WidgetMediaReceiver())) {
        receiver.onReceive(app, tap)
        val keys = sent(Intent.ACTION_MEDIA_BUTTON).map {
          val event = it.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)!!
          event.action to event.keyCode
        }
        // Each tap gives exactly one key down and then one key up, with the key for that button.
        assertEquals(listOf(KeyEvent.ACTION_DOWN to key, KeyEvent.ACTION_UP to key), keys)
      }
    }
  }
}
