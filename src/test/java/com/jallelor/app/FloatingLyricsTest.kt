/*
 * Checks the floating lyrics overlay: the overlay permission check and request, showing and hiding
 * the window, following the lyric timeline while time passes, and remembering where the user
 * dragged it. The module posts its window work to the main thread, so each call idles the main
 * looper before the test looks at the result. Windows are read from Robolectric's window manager,
 * filtered to the application overlay type.
 */
package com.jallelor.app

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingLyricsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val lyrics = module<FloatingLyricsModule>(FloatingLyricsModule.NAME)
  /**
   * The module's default position is given in dp, so checks convert it with the display density.
   */
  private val density = app.resources.displayMetrics.density

  /** Calls the module as JS does, then runs what it posted to the main thread. */
  private fun call(method: (TestPromise) -> Unit): TestPromise {
    // The promise may already be settled, but the window changes are queued on the main looper, so
    // the queue is drained before returning.
    val promise = TestPromise().also(method)
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  /** The overlay windows (MainActivity has a window of its own). */
  private fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
      .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  /**
   * Reads the window's x and y from its layout params, which is where dragging moves it.
   */
  private fun View.place() = (layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
  /**
   * Child 0 holds the current lyric and child 1 holds the title line.
   */
  private fun View.line(index: Int) = ((this as ViewGroup).getChildAt(index) as TextView).text.toString()

  private fun timeline(position: Double, playing: Boolean, vararg lines: Pair<Double, String>) = call {
    // Each lyric line is a map with its start time "t" in seconds and its text "s".
    val array = JavaOnlyArray().apply { lines.forEach { (t, s) -> add(JavaOnlyMap().apply { put("t", t); put("s", s) }) } }
    lyrics.setTimeline(array, position, playing, "Song - Singer", it)
  }

  @Test
  fun permissionIsQueriedAndRequestedAndShowNeedsIt() {
    assertEquals(false, call(lyrics::isPermissionGranted).value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call(lyrics::isPermissionGranted).value)
    // Reset to false so that the show check below runs without the permission.
    ShadowSettings.setCanDrawOverlays(false)

    assertEquals(true, call(lyrics::requestPermission).value)
    // requestPermission starts the overlay settings screen for this package, not a runtime
    // permission dialog.
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals("package:com.jallelor.app", settings.dataString)

    // Show rejects with E_NO_PERMISSION and adds no window.
    assertEquals("E_NO_PERMISSION", call(lyrics::show).code)
    assertTrue(windows().isEmpty())
  }

  @Test
  fun timelineFollowsPlaybackTime() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call(lyrics::show).value)
    val window = windows().single()
    // The first show places the window at 20 dp by 180 dp.
    assertEquals((20 * density).toInt() to (180 * density).toInt(), window.place())

    val lines = arrayOf(0.0 to "one", 6.0 to "two", 10.0 to "three")
    // At 5 s the line starting at 0 is current, because the line at 6 s has not started yet.
    timeline(5.0, true, *lines)
    assertEquals("one", window.line(0))
    assertEquals("Song - Singer", window.line(1))
    // While playing, the module advances its own clock. Two more seconds take it from 5 s to 7 s,
    // past the line at 6 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("two", window.line(0))

    timeline(7.0, false, *lines)
    // When paused at 7 s, time stands still, so five seconds later it has not reached the line at
    // 10 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals("two", window.line(0))
    // Hiding and showing again builds a new window, which still shows the last line.
    call(lyrics::hide); call(lyrics::show)
    assertEquals("two", windows().single().line(0))

    timeline(0.0, true)
    // An empty timeline shows a fixed placeholder line.
    assertEquals("纯音乐 · 请欣赏", windows().single().line(0))
  }

  @Test
  fun dragIsRememberedAcrossHideAndShow() {
    ShadowSettings.setCanDrawOverlays(true)
    call(lyrics::show)
    val window = windows().single()
    val (x, y) = window.place()
    val time = SystemClock.uptimeMillis()
    window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
    // The pointer moves 30 right and 40 down between the two events, and the window is expected to
    // move by the same amounts.
    window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 130f, 140f, 0))
    assertEquals(x + 30 to y + 40, window.place())

    assertEquals(true, call(lyrics::hide).value)
    assertTrue(windows().isEmpty())
    // isShowing follows hide and show, and the new window opens where the drag left the old one.
    assertEquals(false, call(lyrics::isShowing).value)

    call(lyrics::show)
    assertEquals(x + 30 to y + 40, windows().single().place())
    assertEquals(true, call(lyrics::isShowing).value)
  }
}
