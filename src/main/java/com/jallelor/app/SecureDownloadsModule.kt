/*
 * A React Native module that stores audio files in encrypted form, either by downloading them over
 * HTTPS or by re-encrypting plaintext files already in app storage. Downloads and migrations run
 * on a two-thread worker pool. Info, verify and remove queries run on a separate pool so transfers
 * do not block them. Both transfer paths write fixed-size chunks into a partial file, verify it,
 * then rename it to the final file. A per-id Job in the jobs map allows only one download per id,
 * lets pause stop it from another thread, and makes remove refuse while that download is running.
 */
package com.jallelor.app

import android.net.Uri
import com.brarolin.security.SecureAudioFile
import com.brarolin.security.SecureAudioStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

/** メモリ上限に依存しない固定サイズchunkを直接暗号化ストアへ追記する。 */
class SecureDownloadsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * At most two migrations or downloads run at once; any further ones wait in this pool's queue.
     */
    private val workers = Executors.newFixedThreadPool(2)
    private val queries = Executors.newCachedThreadPool()
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * The stop flag and the connection are written by pause on the bridge thread and read by the
     * worker, so both must be thread-visible.
     */
    private class Job { val stop = AtomicBoolean(false); @Volatile var connection: HttpsURLConnection? = null }
    override fun getName() = "SecureDownloads"

    /**
     * Size is sent as a double because the bridge map has no long type.
     */
    private fun result(id: String, size: Long, paused: Boolean = false) = Arguments.createMap().apply {
        putString("uri", SecureAudioStore.uri(id)); putDouble("size", size.toDouble()); putBoolean("paused", paused)
    }
    private fun fail(promise: Promise, e: Exception) = promise.reject("SECURE_AUDIO", "", e)

    @ReactMethod fun info(id: String, promise: Promise) {
        queries.execute { try {
            val f = SecureAudioStore.file(context, id)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("exists", f.exists()); putDouble("storedBytes", if (f.exists()) f.length().toDouble() else 0.0)
                // Reporting the partial file's length lets the caller show how much of an
                // interrupted download exists.
                val partial = SecureAudioStore.file(context, id, true); putDouble("partialBytes", if (partial.exists()) partial.length().toDouble() else 0.0)
            })
        } catch (e: Exception) { fail(promise, e) } }
    }

    @ReactMethod fun verify(id: String, promise: Promise) {
        queries.execute { try {
            SecureAudioStore.upgrade(context, id)
            SecureAudioStore.open(context, Uri.parse(SecureAudioStore.uri(id))).use {
                it.verify(); promise.resolve(result(id, it.size))
            }
        } catch (e: Exception) { fail(promise, e) } }
    }

    @ReactMethod fun remove(id: String, promise: Promise) {
        queries.execute { try {
            // Deleting files under a running download would break its writes, so this throws and
            // rejects while any job holds the id.
            check(!jobs.containsKey(id))
            // Both the final and the partial file are deleted; a delete that returns false throws,
            // and the promise is rejected.
            listOf(false, true).forEach { partial -> SecureAudioStore.file(context, id, partial).takeIf { it.exists() }?.let { check(it.delete()) } }
            promise.resolve(null)
        } catch (e: Exception) { fail(promise, e) } }
    }

    @ReactMethod fun pause(id: String, promise: Promise) {
        // Disconnecting unblocks a pending read so the worker notices the stop promptly; an
        // unknown id still resolves.
        jobs[id]?.let { it.stop.set(true); it.connection?.disconnect() }
        promise.resolve(null)
    }

    /** アプリ内の平文ファイルを64KiB chunkずつ直接暗号化し、書き込み後に検証する。 */
    @ReactMethod fun migrate(id: String, path: String, promise: Promise) {
        workers.execute { try {
            val source = File(URI(path)).canonicalFile
            // The canonical path must lie strictly inside filesDir; appending the separator
            // rejects sibling directories whose names merely start with the same prefix.
            require(source.path.startsWith(context.filesDir.canonicalPath + File.separator) && source.isFile)
            val final = SecureAudioStore.file(context, id)
            // An already-encrypted final file is only re-verified and returned, so repeating a
            // migration never copies twice.
            if (final.exists()) {
                SecureAudioFile(final, SecureAudioStore.key(), id, true).use { it.verify(); promise.resolve(result(id, it.size)) }
                return@execute
            }
            val partial = SecureAudioStore.file(context, id, true); val key = SecureAudioStore.key()
            val chunk = ByteArray(SecureAudioFile.CHUNK); var index = 0L
            SecureAudioFile.create(partial, key, id, source.length())
            SecureAudioFile(partial, key, id, false).use { target -> FileInputStream(source).use { input ->
                while (true) {
                    var filled = 0
                    // The inner loop fills the whole chunk unless end of file is reached, so every
                    // appended chunk except the last is full size.
                    while (filled < chunk.size) {
                        val read = input.read(chunk, filled, chunk.size - filled)
                        if (read < 0) break
                        filled += read
                    }
                    if (filled == 0) { chunk.fill(0); break }
                    target.append(partial, index, chunk, filled); index += 1
                }
            }}
            // The partial is verified before the rename, so the final file name only ever appears
            // for content that passed verification.
            SecureAudioFile(partial, key, id, true).use { it.verify() }
            check(partial.renameTo(final))
            promise.resolve(result(id, source.length()))
        } catch (e: Exception) { fail(promise, e) } }
    }

    @ReactMethod fun download(id: String, address: String, expectedMd5: String, expectedSize: Double, flac: Boolean, promise: Promise) {
        // putIfAbsent claims the id atomically; a second call for the same id is rejected with
        // BUSY.
        val job = Job(); if (jobs.putIfAbsent(id, job) != null) { promise.reject("BUSY", "此歌曲正在下载"); return }
        workers.execute {
            var written = 0L
            try {
                val url = URL(address)
                // Only HTTPS to a single fixed host on the default port is accepted; redirects are
                // disabled below so this check holds for the whole request.
                require(url.protocol == "https" && url.host == "203.0.113.10" && url.port in listOf(-1, 443))
                val partial = SecureAudioStore.file(context, id, true)
                val final = SecureAudioStore.file(context, id)
                val key = SecureAudioStore.key()
                var total = expectedSize.toLong()
                written = if (partial.exists()) {
                    // Without an expected MD5 a resumed file could not be checked end to end, so
                    // any old partial is discarded.
                    if (expectedMd5.isEmpty()) { partial.delete(); 0L } else {
                        try {
                            val completed = SecureAudioFile(partial, key, id, false).use { verified ->
                                require(verified.size == total && !verified.legacy)
                                val bytes = verified.completedBytes()
                                val chunks = (bytes + SecureAudioFile.CHUNK - 1) / SecureAudioFile.CHUNK
                                // Each completed chunk is read back only so that a corrupt one
                                // throws here, which deletes the partial and restarts from zero.
                                for (index in 0 until chunks) verified.chunk(index)
                                bytes
                            }
                            // 検証済みchunkの末尾まで切り詰める
                            RandomAccessFile(partial, "rw").use {
                                // Drops any bytes after the last verified chunk. For example, with
                                // a CHUNK of 65536 and 131072 completed bytes, the length becomes
                                // HEADER + 131072 + 2 × OVERHEAD.
                                it.setLength(SecureAudioFile.HEADER + completed + (completed + SecureAudioFile.CHUNK - 1) / SecureAudioFile.CHUNK * SecureAudioFile.OVERHEAD)
                            }
                            completed
                        } catch (e: Exception) { partial.delete(); 0L }
                    }
                } else 0L
                // A partial that already holds every expected byte skips the network and goes
                // straight to final verification.
                if (total <= 0 || written < total) {
                    // Identity encoding keeps Content-Length equal to the raw bytes written, and
                    // Range asks only for the bytes after those already stored.
                    val connection = (url.openConnection() as HttpsURLConnection).apply { job.connection = this; connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false; setRequestProperty("Accept-Encoding", "identity"); if (written > 0) setRequestProperty("Range", "bytes=$written-") }
                    val status = connection.responseCode
                    // A 200 reply to a range request means the server sent the whole file, so the
                    // partial is dropped and writing starts over.
                    if (written > 0 && status == 200) { partial.delete(); written = 0 }
                    require(status == 200 || status == 206)
                    val remaining = connection.getHeaderFieldLong("Content-Length", -1)
                    require(remaining > 0)
                    // The range must match exactly. For example, written 100 and total 1000
                    // require "bytes 100-999/1000".
                    if (written > 0) require(connection.getHeaderField("Content-Range") == "bytes $written-${total - 1}/$total")
                    // An expectedSize of zero or less means the size is unknown, and it is taken
                    // from Content-Length.
                    if (total > 0) require(remaining + written == total) else total = remaining
                    require(total in 1..(2L * 1024 * 1024 * 1024))
                    // Free space must exceed the remaining bytes plus a 32 MiB margin.
                    require(context.noBackupFilesDir.usableSpace > (total - written) + 32L * 1024 * 1024)
                    // The resume chunk index comes from the stored byte count. For example, 131072
                    // written with a CHUNK of 65536 resumes at index 2.
                    val buffer = ByteArray(SecureAudioFile.CHUNK); var index = written / SecureAudioFile.CHUNK; var progressAt = 0L
                    if (written == 0L) SecureAudioFile.create(partial, key, id, total)
                    SecureAudioFile(partial, key, id, false).use { target ->
                        connection.inputStream.use { input ->
                            while (written < total && !job.stop.get()) {
                                val expected = minOf(buffer.size.toLong(), total - written).toInt()
                                var filled = 0
                                while (filled < expected && !job.stop.get()) {
                                    val read = input.read(buffer, filled, expected - filled)
                                    // A stream that ends before the expected bytes throws here;
                                    // the catch reports paused if a stop was requested, otherwise
                                    // it rejects.
                                    check(read > 0)
                                    filled += read
                                }
                                if (job.stop.get()) break
                                target.append(partial, index++, buffer, filled); written += filled
                                val now = System.currentTimeMillis()
                                // Progress events are limited to one per 250 ms, but the final
                                // chunk always emits one.
                                if (now - progressAt > 250 || written == total) {
                                    progressAt = now
                                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("SecureDownloadProgress", Arguments.createMap().apply {
                                        putString("id", id); putDouble("bytesWritten", written.toDouble()); putDouble("bytesTotal", total.toDouble())
                                    })
                                }
                            }
                            buffer.fill(0)
                        }
                    }
                    connection.disconnect(); job.connection = null
                }
                // A paused download keeps its partial file so a later call can resume it with a
                // Range request.
                if (job.stop.get()) { promise.resolve(result(id, written, true)); return@execute }
                val digest = MessageDigest.getInstance("MD5"); var probe: String? = null
                SecureAudioFile(partial, key, id, true).use { verified ->
                    val chunks = (verified.size + SecureAudioFile.CHUNK - 1) / SecureAudioFile.CHUNK
                    for (index in 0 until chunks) {
                        val part = verified.chunk(index)
                        // The first chunk's leading bytes are matched against FLAC, ID3 or MPEG
                        // frame sync, and RIFF/WAVE signatures; the result is returned as the
                        // format.
                        if (index == 0L && part.size >= 4) probe = when { part.copyOfRange(0, 4).contentEquals("fLaC".toByteArray(Charsets.US_ASCII)) -> "flac"; part.copyOfRange(0, 3).contentEquals("ID3".toByteArray(Charsets.US_ASCII)) || (part[0].toInt() and 0xff == 0xff && part[1].toInt() and 0xe0 == 0xe0) -> "mp3"; part.size >= 12 && String(part, 0, 4, Charsets.US_ASCII) == "RIFF" && String(part, 8, 4, Charsets.US_ASCII) == "WAVE" -> "wav"; else -> null }
                        // When the caller asked for FLAC, a file without the fLaC signature fails
                        // the whole download.
                        if (index == 0L && flac) require(part.size >= 4 && part.copyOfRange(0, 4).contentEquals("fLaC".toByteArray(Charsets.US_ASCII)))
                        digest.update(part)
                        part.fill(0)
                    }
                }
                // The digest is lowercase hex, so expectedMd5 must also be lowercase to match.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // An empty expectedMd5 skips the comparison; a mismatch deletes the partial so the
                // next attempt starts clean.
                if (expectedMd5.isNotEmpty() && actual != expectedMd5) { partial.delete(); error("Source checksum changed") }
                check(partial.renameTo(final))
                promise.resolve(result(id, total).apply { probe?.let { putString("format", it) } })
            } catch (e: Exception) { if (job.stop.get()) promise.resolve(result(id, written, true)) else fail(promise, e) }
            finally { job.connection?.disconnect(); jobs.remove(id, job) }
        }
    }
    /**
     * These no-op methods let the JavaScript side attach an event emitter to this module for the
     * SecureDownloadProgress events.
     */
    @ReactMethod fun addListener(event: String) {}; @ReactMethod fun removeListeners(count: Int) {}
}
