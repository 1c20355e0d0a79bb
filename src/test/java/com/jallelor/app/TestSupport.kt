/*
 * Shared test helpers. The module helper launches MainActivity and takes a native module from the
 * React context that launch creates. TestPromise records how a promise settled and can wait for a
 * worker thread while running main looper tasks. HttpsServer makes HttpsURLConnection reach a
 * local MockWebServer as an HTTPS tunnelling proxy that trusts a certificate made for the given
 * hosts. It changes system properties and the default socket factory, so it must be closed after
 * each test.
 */
package com.jallelor.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity, as the launcher does, and returns the module JS knows by [name]. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T {
  // Every call launches a new activity. The React context only exists once an activity has been
  // set up.
  Robolectric.buildActivity(MainActivity::class.java).setup()
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  return host.currentReactContext!!.getNativeModule(name) as T
}

/** Records how a native method settled its promise. */
class TestPromise : Promise {
  /**
   * Counts down once, on the first resolve or reject.
   */
  private val settled = CountDownLatch(1)
  /**
   * Volatile because a worker thread writes these fields and the test thread reads them.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  /**
   * Every reject overload keeps only the code, which is all the tests compare.
   */
  override fun reject(code: String, message: String?) = rejected(code)
  override fun reject(code: String, throwable: Throwable?) = rejected(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = rejected(code)
  private fun rejected(code: String) { this.code = code; settled.countDown() }

  /** Waits for a worker thread to settle it, running what was posted to the main looper meanwhile. */
  fun await(): TestPromise {
    val deadline = System.currentTimeMillis() + 20_000
    // Polls every 10 ms and runs main looper tasks in between. A worker that waits on the main
    // thread could otherwise never settle the promise.
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      // Fails the test once 20 s have passed without a settlement.
      assertTrue("promise not settled", System.currentTimeMillis() < deadline)
    }
    return this
  }
}

/**
 * A local https server that stands in for remote hosts: HttpsURLConnection reaches it as its https
 * proxy, and trusts a certificate made for [hosts]. Requests other than CONNECT go to [handler].
 */
class HttpsServer(vararg hosts: String) : Closeable {
  private val server = MockWebServer()
  /**
   * Saved so that close can put the factory back the way it was.
   */
  private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
  /**
   * A thread-safe list, because the server's dispatcher thread adds to it while the test thread
   * reads it.
   */
  val requests = CopyOnWriteArrayList<RecordedRequest>()
  /**
   * Answers 404 until a test sets its own handler.
   */
  @Volatile var handler: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

  init {
    val certificate = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
    // The second argument makes the server act as a tunnelling proxy: it expects CONNECT first,
    // then TLS on the same socket.
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
    server.dispatcher = object : Dispatcher() {
      // After answering CONNECT, the socket upgrades to TLS with the certificate for the named
      // hosts.
      override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
      override fun dispatch(request: RecordedRequest): MockResponse {
        // CONNECT requests are not recorded, so requests counts only real fetches.
        if (request.method == "CONNECT") return peek()
        requests.add(request)
        return handler(request)
      }
    }
    server.start()
    // These properties send every HTTPS connection in the test process to the local server,
    // whatever host the URL names.
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", server.port.toString())
    // The default factory now trusts only this certificate, so the hosts it names are accepted
    // over TLS.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
  }

  /**
   * Undoes the proxy and trust changes before shutting down, so later tests connect as normal.
   */
  override fun close() {
    System.clearProperty("https.proxyHost")
    System.clearProperty("https.proxyPort")
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    server.shutdown()
  }
}
