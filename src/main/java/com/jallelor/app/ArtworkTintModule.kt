/*
 * Picks a dominant colour for an image given as a file or https URI and resolves it to JavaScript
 * as a "#RRGGBB" string, or null on any refusal or failure. Every request runs on one worker
 * thread: the URI string is hashed into a cache key, bytes come from readFile or readRemote under
 * a 2 MiB cap, and the image is decoded downsampled. Opaque, non-extreme pixels are then tallied
 * into 32768 colour buckets, and the fullest bucket's mean colour is cached and returned.
 * invalidate stops the worker and empties the cache.
 */
package com.jallelor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ArtworkTintModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * One daemon thread runs requests one at a time, in submission order.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor {
    Thread(it, "brarolin-artwork-tint").apply { isDaemon = true }
  }
  /**
   * Holds at most 96 entries, keyed by the SHA-256 hex of the input string; null results are never
   * stored, so failed lookups are retried.
   */
  private val colors = LruCache<String, String>(96)

  override fun getName(): String = "ArtworkTint"
  override fun getConstants(): Map<String, Any?> = hashMapOf("qaStandalone" to false)

  @ReactMethod
  fun dominant(value: String, promise: Promise) {
    // Once invalidate has shut the worker down, resolves null instead of submitting.
    if (worker.isShutdown) return promise.resolve(null)
    worker.execute {
      try {
        val key = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
          .joinToString("") { "%02x".format(it) }
        colors.get(key)?.let { return@execute promise.resolve(it) }
        val uri = URI(value)
        val bytes = when (uri.scheme?.lowercase()) {
          "file" -> readFile(File(uri))
          "https" -> readRemote(uri)
          else -> null
        } ?: return@execute promise.resolve(null)
        // The first decode reads only the bounds and allocates no pixels.
        val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
          .let {
            if (it.outWidth !in 1..8192 || it.outHeight !in 1..8192) return@execute promise.resolve(null)
            // Doubles the sample size until both scaled sides are at most 48; for 1000x600, 16
            // still leaves 62, so 32 is chosen (31x18).
            var size = 1; while (it.outWidth / size > 48 || it.outHeight / size > 48) size *= 2; size
          }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
          ?: return@execute promise.resolve(null)
        val buckets = IntArray(32768)
        val reds = IntArray(32768)
        val greens = IntArray(32768)
        val blues = IntArray(32768)
        try {
          for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val pixel = bitmap.getPixel(x, y)
            // Skips pixels whose alpha is below 128.
            if (pixel ushr 24 < 128) continue
            val r = pixel shr 16 and 255
            val g = pixel shr 8 and 255
            val b = pixel and 255
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            // Drops near-black pixels (brightest channel under 20) and near-white ones (darkest
            // channel over 235).
            if (max < 20 || min > 235) continue
            // 15-bit colour bucket, 5 bits per channel
            val bucket = ((r shr 3) shl 10) or ((g shr 3) shl 5) or (b shr 3)
            buckets[bucket] += 1
            // Raw channel sums let the result average the real colours inside a bucket;
            // r=200,g=100,b=50 lands in bucket 25990.
            reds[bucket] += r; greens[bucket] += g; blues[bucket] += b
          }
        } finally {
          bitmap.recycle()
        }
        // On ties the lowest index wins; if no pixel passed the filters, every count is 0 and the
        // result is null.
        val best = buckets.indices.maxByOrNull { buckets[it] } ?: 0
        val count = buckets[best]
        val result = if (count > 0) "#%02X%02X%02X".format(
          Locale.ROOT,
          reds[best] / count,
          greens[best] / count,
          blues[best] / count
        ) else null
        result?.let { colors.put(key, it) }
        promise.resolve(result)
      } catch (e: Exception) {
        // Bad URIs, I/O errors and the size exception alike resolve null rather than rejecting.
        promise.resolve(null)
      }
    }
  }

  private fun readFile(file: File): ByteArray? {
    // Canonicalising resolves ".." and symlinks before the prefix test, and the trailing separator
    // stops a sibling directory with the same prefix from matching.
    val canonical = file.canonicalFile
    val roots = listOf(context.filesDir, context.cacheDir, context.noBackupFilesDir)
      .map { it.canonicalPath + File.separator }
    if (roots.none { canonical.path.startsWith(it) } || canonical.length() > 2_097_152) return null
    return canonical.readBytes()
  }

  private fun readRemote(uri: URI): ByteArray? {
    val host = uri.host?.lowercase().orEmpty()
    val kuwoMediaHost = Regex("img[0-9]?\\.(?:kuwo\\.cn|kwcdn\\.kuwo\\.cn)").matches(host)
    val qaImageProxy = host == "203.0.113.10" &&
      (uri.path == "/cover.php" || uri.path == "/remote_cover.php")
    // Also rejects user info, fragments and explicit ports other than 443.
    val allowed = (kuwoMediaHost || qaImageProxy) &&
      uri.userInfo == null &&
      uri.fragment == null &&
      uri.port in listOf(-1, 443)
    if (!allowed) return null
    val connection = uri.toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 4_000
    connection.readTimeout = 5_000
    // A redirect then counts as a non-200 response and yields null.
    connection.instanceFollowRedirects = false
    try {
      // An unknown length (-1) passes here, so the read loop enforces the cap instead.
      if (connection.responseCode != 200 || connection.contentLengthLong > 2_097_152) return null
      return connection.inputStream.use { input ->
        ByteArrayOutputStream().use { output ->
          val buffer = ByteArray(8_192)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The exception reaches dominant's catch, which resolves null.
            if (output.size() + read > 2_097_152) throw IllegalArgumentException("Artwork too large")
            output.write(buffer, 0, read)
          }
          output.toByteArray()
        }
      }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Shutting the worker first makes later dominant calls resolve null.
   */
  override fun invalidate() {
    worker.shutdownNow()
    colors.evictAll()
    super.invalidate()
  }
}
