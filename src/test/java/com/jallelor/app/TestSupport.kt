package com.jallelor.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity, as the launcher does, and returns the module JS knows by [name]. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T {
  Robolectric.buildActivity(MainActivity::class.java).setup()
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  return host.currentReactContext!!.getNativeModule(name) as T
}

/** Records how a native method settled its promise. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) = rejected(code)
  override fun reject(code: String, throwable: Throwable?) = rejected(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = rejected(code)
  private fun rejected(code: String) { this.code = code; settled.countDown() }

  /** Waits for a worker thread to settle it, running what was posted to the main looper meanwhile. */
  fun await(): TestPromise {
    val deadline = System.currentTimeMillis() + 20_000
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      assertTrue("promise not settled", System.currentTimeMillis() < deadline)
    }
    return this
  }
}
