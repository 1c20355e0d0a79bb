package com.jallelor.app

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap encode and decode real pixels, and the colour counting depends
 * on that.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtworkTintTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Looks up the module through a launched MainActivity, so it is the same instance that JS would
   * call.
   */
  private val tint = module<ArtworkTintModule>("ArtworkTint")
  /**
   * The server certificate names both the image host and the IP address, so HTTPS to either one
   * reaches the handler.
   */
  private val server = HttpsServer("img1.kuwo.cn", "203.0.113.10")

  @After
  fun stopServer() = server.close()

  /**
   * The module settles its promise from a worker thread, so await blocks here until it resolves or
   * rejects.
   */
  private fun dominant(uri: String) = TestPromise().also { tint.dominant(uri, it) }.await().value

  /** A PNG of the given colours, each taking as many pixels as its count. */
  private fun png(vararg colours: Pair<Int, Int>): ByteArray {
    // Expands each (colour, count) pair into count copies of the colour, in argument order, giving
    // one flat pixel row.
    val pixels = colours.flatMap { (colour, count) -> List(count) { colour } }.toIntArray()
    val out = ByteArrayOutputStream()
    // The image is one pixel high and as wide as the pixel count. PNG is lossless, so the colours
    // decode back exactly.
    Bitmap.createBitmap(pixels, pixels.size, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
  }

  /**
   * Creates any missing parent folders and returns a file: URI, which is the form the module
   * receives from JS.
   */
  private fun file(dir: File, name: String, bytes: ByteArray) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }.toURI().toString()

  /**
   * Thirty each of black, white and transparent pixels, then 12 reddish and 8 bluish pixels.
   */
  private val cover = png(Color.BLACK to 30, Color.WHITE to 30, Color.TRANSPARENT to 30, Color.rgb(200, 40, 40) to 12, Color.rgb(40, 40, 200) to 8)

  @Test
  fun localImageGivesTheColourMostCountedPixelsShare() {
    // Red wins with 12 pixels over blue's 8, even though black and white each have 30. So the
    // expected result implies that black, white and transparent pixels are not counted. rgb(200,
    // 40, 40) then formats as #C82828.
    assertEquals("#C82828", dominant(file(app.filesDir, "art/cover.png", cover)))
    // An image with only uncounted colours gives null instead of a colour.
    assertNull(dominant(file(app.cacheDir, "plain.png", png(Color.BLACK to 10, Color.WHITE to 10, Color.TRANSPARENT to 10))))
  }

  @Test
  fun unreadableOrForbiddenSourcesGiveNull() {
    // The sibling folder's path starts with the files directory's path but lies outside it, so a
    // plain prefix match on the path would be wrong here.
    assertNull(dominant(file(File(app.filesDir.path + "-sibling"), "cover.png", cover)))
    // A temp file sits outside the app's files and cache directories, so it is refused even though
    // it is a valid PNG.
    assertNull(dominant(File.createTempFile("cover", ".png").apply { writeBytes(cover) }.toURI().toString()))
    // A file in an allowed place whose bytes do not decode as an image gives null, not a
    // rejection.
    assertNull(dominant(file(app.filesDir, "notes.txt", "not an image".toByteArray())))
    // Content URIs are refused, and so is a string that does not parse as a URI.
    assertNull(dominant("content://media/cover.png"))
    assertNull(dominant("not a uri"))
  }

  @Test
  fun allowedHostsAreFetchedOnceAndOthersRefused() {
    // Every request from here until the handler changes gets the same cover PNG.
    server.handler = { MockResponse().setBody(Buffer().write(cover)) }
    assertEquals("#C82828", dominant("https://img1.kuwo.cn/star/cover.png"))
    assertEquals("#C82828", dominant("https://203.0.113.10/cover.php?id=7"))
    // This repeats the first URL. The request count of 2 below shows the second fetch was served
    // from a cache.
    assertEquals("#C82828", dominant("https://img1.kuwo.cn/star/cover.png"))
    assertEquals(2, server.requests.size)

    // An unlisted host, and an unlisted path on an allowed IP, are both refused before any request
    // is sent, so the count stays at 2.
    assertNull(dominant("https://images.example.com/cover.png"))
    assertNull(dominant("https://203.0.113.10/other.php"))
    assertEquals(2, server.requests.size)

    // A redirect to an allowed host still gives null. The count rising by exactly one per call
    // shows the redirect target is never requested.
    server.handler = { MockResponse().setResponseCode(302).setHeader("Location", "https://img1.kuwo.cn/cover.png") }
    assertNull(dominant("https://img1.kuwo.cn/moved.png"))
    // 2,097,153 bytes is one byte more than 2 MiB. The test expects a body that large to be
    // refused.
    server.handler = { MockResponse().setBody(Buffer().write(ByteArray(2_097_153))) }
    assertNull(dominant("https://img1.kuwo.cn/huge.png"))
    assertEquals(4, server.requests.size)
  }

  @Test
  fun invalidateEndsTheModule() {
    val uri = file(app.filesDir, "cover.png", cover)
    // After invalidate, even a readable local image gives null, so the module does no more work
    // once invalidated.
    tint.invalidate()
    assertNull(dominant(uri))
  }
}
