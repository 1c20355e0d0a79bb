/*
 * Checks the encrypted download store from start to finish. Downloads arrive from a local HTTPS
 * server over an allowed host, are checked against an MD5 and the FLAC format, and are stored
 * encrypted under a key from the Android keystore. Progress is reported through React events.
 * Downloads can be paused and resumed with a Range request, plain files can be migrated in, and
 * legacy files are upgraded on verify. Playback goes through SecureAudioDataSource, which decrypts
 * from any position and fails with an IOException on a changed file. The keystore provider is
 * installed before the module is looked up.
 */
package com.jallelor.app

import android.net.Uri
import androidkeystore.AndroidKeyStoreProvider
import com.brarolin.security.SecureAudioDataSource
import com.brarolin.security.SecureAudioFile
import com.brarolin.security.SecureAudioStore
import com.facebook.react.ReactApplication
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.Security
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureDownloadsTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var downloads: SecureDownloadsModule
  /**
   * The certificate names only this IP, so other hosts cannot be reached through this server.
   */
  private val server = HttpsServer("203.0.113.10")
  /**
   * A FLAC magic header followed by 200,000 seeded random bytes. The same bytes come out every
   * run, so their MD5 stays fixed.
   */
  private val audio = "fLaC".toByteArray() + Random(7).nextBytes(200_000)
  /**
   * The MD5 as lowercase hex, the form the module compares against.
   */
  private val md5 = MessageDigest.getInstance("MD5").digest(audio).joinToString("") { "%02x".format(it) }
  private val address = "https://203.0.113.10/track.flac"

  @Before
  fun installKeystore() {
    // The platform registers its keystore provider at start; Robolectric has none.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    downloads = module("SecureDownloads")
  }

  @After
  fun stopServer() = server.close()

  /**
   * Download work runs on a worker thread, so each call waits for its promise.
   */
  private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method).await()
  private fun download(id: String, md5: String = this.md5, flac: Boolean = true, address: String = this.address) =
    call { downloads.download(id, address, md5, audio.size.toDouble(), flac, it) }

  /** Serves [audio] from the byte a Range header asks for; [slow] sends one chunk each 400 ms. */
  private fun serve(slow: Boolean = false): (RecordedRequest) -> MockResponse = { request ->
    val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
    MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(Buffer().write(audio, from, audio.size - from)).apply {
      // The Content-Range line names the last byte index and the full size, e.g. "bytes
      // 70000-200003/200004".
      if (from > 0) setHeader("Content-Range", "bytes $from-${audio.size - 1}/${audio.size}")
      if (slow) throttleBody(65536, 400, TimeUnit.MILLISECONDS)
    }
  }

  /**
   * Reads the events recorded on the current React context and keeps only the maps of
   * SecureDownloadProgress events.
   */
  private fun progress() = (app as ReactApplication).reactHost.currentReactContext!!.emittedEvents
    .filter { it.first == "SecureDownloadProgress" }.map { it.second as Map<*, *> }

  private fun stored(id: String) = SecureAudioStore.file(app, id)
  /**
   * The third argument true gives the path of the partial file for that id, not the finished one.
   */
  private fun partial(id: String) = SecureAudioStore.file(app, id, true)

  private fun play(id: String, position: Long = 0): ByteArray {
    val source = SecureAudioDataSource(app)
    // Opening at a position asks the data source to start decrypted output at that plaintext byte.
    source.open(DataSpec.Builder().setUri(Uri.parse(SecureAudioStore.uri(id))).setPosition(position).build())
    return DataSourceUtil.readToEnd(source).also { source.close() }
  }

  /**
   * Adds 1 to the byte 100 from the end, which lands inside the sealed data, not the header.
   */
  private fun corrupt(file: File) = file.writeBytes(file.readBytes().also { it[it.size - 100] = (it[it.size - 100] + 1).toByte() })

  @Test
  fun downloadStoresTheTrackEncryptedAndReportsIt() {
    server.handler = serve()
    val result = download("song-1").value as Map<*, *>
    // The result URI uses the store's own scheme with the id, not a file path.
    assertEquals("brarolin-secure://audio/song-1", result["uri"])
    assertEquals(audio.size.toDouble(), result["size"])
    assertEquals(false, result["paused"])
    assertEquals("flac", result["format"])
    val events = progress()
    // Every progress event names this id and the full size, and the last one reports every byte
    // written.
    assertTrue(events.all { it["id"] == "song-1" && it["bytesTotal"] == audio.size.toDouble() })
    assertEquals(audio.size.toDouble(), events.last()["bytesWritten"])
    // Looks for 8 bytes of the random payload that follow the magic, at every offset in the stored
    // file. Finding none shows the plaintext is not stored as is.
    assertFalse(stored("song-1").readBytes().let { bytes -> (0..bytes.size - 8).any { bytes.copyOfRange(it, it + 8).contentEquals(audio.copyOfRange(4, 12)) } })

    val info = call { downloads.info("song-1", it) }.value as Map<*, *>
    assertEquals(true, info["exists"])
    // storedBytes is the encrypted file's length. partialBytes is 0 because no partial file is
    // left behind.
    assertEquals(stored("song-1").length().toDouble(), info["storedBytes"])
    assertEquals(0.0, info["partialBytes"])

    call { downloads.remove("song-1", it) }
    assertFalse(stored("song-1").exists())
  }

  @Test
  fun pausedDownloadResumesWithARangeRequest() {
    server.handler = serve(slow = true)
    // Not awaited, so the throttled download keeps running while the test acts on it.
    val first = TestPromise().also { downloads.download("song-2", address, md5, audio.size.toDouble(), true, it) }
    val deadline = System.currentTimeMillis() + 10_000
    // Waits up to 10 s for the first progress event, so the pause lands after some bytes have been
    // written.
    while (progress().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // A second download of the same id while the first is running is rejected with BUSY.
    assertEquals("BUSY", download("song-2").code)
    call { downloads.pause("song-2", it) }
    val paused = first.await().value as Map<*, *>
    assertEquals(true, paused["paused"])
    val written = (paused["size"] as Double).toLong()
    // The paused size is more than zero and less than the whole track, so a partial file exists to
    // resume.
    assertTrue(written in 1 until audio.size)

    server.handler = serve()
    // The paused job leaves the running set just after its promise settles.
    var resumed = download("song-2")
    // Retries up to 50 times, 20 ms apart, until the earlier job has left the running set.
    repeat(50) { if (resumed.code == "BUSY") { Thread.sleep(20); resumed = download("song-2") } }
    assertEquals(audio.size.toDouble(), (resumed.value as Map<*, *>)["size"])
    // The resumed request asks for bytes starting exactly where the paused job stopped.
    assertEquals("bytes=$written-", server.requests.last().getHeader("Range"))
    // Decrypted playback must match the original bytes, so the two parts were joined correctly.
    assertArrayEquals(audio, play("song-2"))
  }

  @Test
  fun badSourcesAreRefused() {
    server.handler = serve()
    // A wrong checksum is refused, and neither a partial nor a finished file is left behind.
    assertEquals("SECURE_AUDIO", download("song-3", md5 = "0".repeat(32)).code)
    assertFalse(partial("song-3").exists() || stored("song-3").exists())
    server.handler = { MockResponse().setBody(Buffer().write(ByteArray(1000) { 7 })) }
    // A body of 1000 identical bytes with an empty checksum is refused as well.
    assertEquals("SECURE_AUDIO", call { downloads.download("song-4", address, "", 1000.0, true, it) }.code)
    val requests = server.requests.size
    // Another host and plain http are both refused without reaching the server, so the request
    // count does not change.
    assertEquals("SECURE_AUDIO", download("song-5", address = "https://203.0.113.11/track.flac").code)
    assertEquals("SECURE_AUDIO", download("song-6", address = "http://203.0.113.10/track.flac").code)
    assertEquals(requests, server.requests.size)
  }

  @Test
  fun migrateStoresAPlainFileFromTheFilesDir() {
    // The plain file must sit under the files dir. The same file under the cache dir is refused
    // below.
    val plain = File(app.filesDir, "music/song.flac").apply { parentFile!!.mkdirs(); writeBytes(audio) }
    val result = call { downloads.migrate("song-6", plain.toURI().toString(), it) }.value as Map<*, *>
    assertEquals(audio.size.toDouble(), result["size"])
    // verify reads the migrated file back and reports the same plaintext size.
    assertEquals(audio.size.toDouble(), (call { downloads.verify("song-6", it) }.value as Map<*, *>)["size"])
    assertArrayEquals(audio, play("song-6"))

    val outside = File(app.cacheDir, "song.flac").apply { writeBytes(audio) }
    assertEquals("SECURE_AUDIO", call { downloads.migrate("song-7", outside.toURI().toString(), it) }.code)
  }

  /** Writes [id] as the legacy AURUMA01 format stored it: chunks under the keystore key itself. */
  private fun writeLegacy(id: String) {
    // Legacy files were sealed directly with the keystore key from SecureAudioStore.
    val key = SecureAudioStore.key()
    fun seal(nonce: Int, aad: ByteArray, plain: ByteArray): ByteArray {
      // A 12-byte GCM IV that is all zeros except the nonce, written big-endian into its last four
      // bytes.
      val iv = ByteBuffer.allocate(12).putInt(8, nonce).array()
      // Each sealed block is its IV followed by the ciphertext and a 128-bit tag.
      return iv + Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)); updateAAD(aad); doFinal(plain)
      }
    }
    // 48 bytes: the 8-byte magic, the 8-byte plaintext length, and then the hash of the id, which
    // must fill the last 32 bytes.
    val identity = ByteBuffer.allocate(48).put("AURUMA01".toByteArray()).putLong(audio.size.toLong())
      .put(SecureAudioFile.hash(id.toByteArray())).array()
    // The header seals an empty plaintext with nonce 0 and the identity as AAD, so it is only a
    // tag over the identity.
    val header = identity + seal(0, identity, ByteArray(0))
    val out = ByteArrayOutputStream().apply { write(header) }
    // 200,004 bytes in 65,536-byte chunks gives four chunks, indexes 0 to 3, with nonces 1 to 4
    // and a last chunk of 3,396 bytes.
    for ((index, start) in (audio.indices step 65536).withIndex()) {
      // Each chunk's AAD is the header's hash followed by the chunk index. This ties chunks to
      // their header and their order.
      val aad = ByteBuffer.allocate(40).put(SecureAudioFile.hash(header)).putLong(index.toLong()).array()
      out.write(seal(index + 1, aad, audio.copyOfRange(start, minOf(start + 65536, audio.size))))
    }
    stored(id).writeBytes(out.toByteArray())
  }

  @Test
  fun verifyUpgradesALegacyFileAndCatchesChanges() {
    writeLegacy("song-8")
    assertEquals(audio.size.toDouble(), (call { downloads.verify("song-8", it) }.value as Map<*, *>)["size"])
    // After verify, the file starts with the newer AURUMA02 magic, so verify has rewritten it.
    assertEquals("AURUMA02", String(stored("song-8").readBytes().copyOf(8)))
    assertArrayEquals(audio, play("song-8"))

    corrupt(stored("song-8"))
    // Verify rejects a file that was changed after the upgrade.
    assertEquals("SECURE_AUDIO", call { downloads.verify("song-8", it) }.code)
  }

  @Test
  fun playbackReadsTheDecryptedBytesFromAnyPosition() {
    server.handler = serve()
    download("song-9")
    assertArrayEquals(audio, play("song-9"))
    // 70,000 falls inside the second 65,536-byte chunk, so playback must seek into the middle of a
    // chunk.
    assertArrayEquals(audio.copyOfRange(70_000, audio.size), play("song-9", 70_000))
    corrupt(stored("song-9"))
    // The changed byte fails authentication while reading, which surfaces as an IOException.
    assertThrows(IOException::class.java) { play("song-9") }
  }
}
