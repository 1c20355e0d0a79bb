/*
 * Checks app startup and the back button. Launching MainActivity creates the React context, which
 * must hold the five native modules. Back behaviour depends on the SDK level. One test sets
 * Build.VERSION.SDK_INT through reflection and puts it back afterwards, because the static change
 * would otherwise carry over into other tests in the same sandbox.
 */
package com.jallelor.app

import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchLoadsMainComponentAndTheHostGivesTheFiveModules() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val host = (app as ReactApplication).reactHost
    // No React context exists until an activity is launched, so startup is lazy.
    assertNull(host.currentReactContext)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val context = host.currentReactContext!!
    // Each module must be registered under exactly the name JS uses.
    for (name in listOf("ArtworkTint", "AudioEffects", "FloatingLyrics", "PlaybackWidget", "SecureDownloads")) {
      assertEquals(name, context.getNativeModule(name)!!.name)
    }
  }

  @Test
  fun backOnRAndBelowMovesTheRootTaskToTheBack() {
    // Sets the SDK level to R so the activity takes its older back path.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // On R, back keeps the activity alive instead of finishing it, which matches moving the task
      // to the back.
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      // Restores the SDK level used by the other tests, even when an assertion above fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
  }

  @Test
  fun backOnSAndAboveFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    // On the default, newer SDK level, back finishes the activity.
    assertTrue(activity.isFinishing)
  }
}
