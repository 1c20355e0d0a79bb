/*
 * Streams a stored audio file to ExoPlayer by decrypting it one chunk at a time. open resolves and
 * verifies the file and fixes the readable range. read copies bytes from the cached decrypted
 * chunk, and fetches another chunk only when position crosses a chunk boundary. close releases the
 * reader and wipes the cache.
 */
package com.brarolin.security

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException
import kotlin.math.min

class SecureAudioDataSource(
    private val context: Context
) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var reader: SecureAudioFile? = null
    private var position = 0L
    private var remaining = 0L
    private var chunkNumber = -1L
    private var bytes = ByteArray(0)

    override fun getUri(): Uri? = uri

    override fun open(spec: DataSpec): Long {
        transferInitializing(spec)
        try {
            reader = SecureAudioStore.open(context, spec.uri)
            reader!!.verify()
            val size = reader!!.size
            // Any failure here, including this range check, closes the reader and is rethrown as
            // an IOException carrying a user-facing integrity message.
            require(spec.position in 0..size)
            uri = spec.uri
            position = spec.position
            remaining = size - position
            // A set length caps the range: with size 1000 and position 200, a length of 500 gives
            // 500, and a length of 2000 gives 800.
            if (spec.length != C.LENGTH_UNSET.toLong()) {
                remaining = spec.length.coerceAtMost(remaining)
            }
            transferStarted(spec)
            return remaining
        } catch (e: Exception) {
            reader?.close()
            reader = null
            throw IOException("下载文件完整性校验失败，请删除后重新下载", e)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        try {
            // Decrypted data is cached one 64 KiB chunk at a time.
            val next = position / SecureAudioFile.CHUNK
            if (next != chunkNumber) {
                // Zeroes the previous decrypted chunk before dropping it.
                bytes.fill(0)
                bytes = reader!!.chunk(next)
                chunkNumber = next
            }
            // At 64 KiB per chunk, position 70000 reads chunk 1 from offset 4464.
            val chunkOffset = (position % SecureAudioFile.CHUNK).toInt()
            val count = min(length, min(bytes.size - chunkOffset, remaining.toInt()))
            System.arraycopy(bytes, chunkOffset, buffer, offset, count)
            position += count
            remaining -= count
            bytesTransferred(count)
            return count
        } catch (e: Exception) {
            throw IOException("下载文件已损坏或被修改，请重新下载", e)
        }
    }

    override fun close() {
        // transferEnded is reported only when an open succeeded, so it always pairs with a
        // transferStarted.
        val wasOpen = reader != null
        reader?.close()
        reader = null
        uri = null
        bytes.fill(0)
        bytes = ByteArray(0)
        chunkNumber = -1
        if (wasOpen) transferEnded()
    }
}
