/*
 * Keeps encrypted audio downloads on the device. It uses one AES-256 GCM key in Android Keystore,
 * hashed file names in the no-backup directory, a custom URI scheme for playback and a migration
 * for legacy files. open and upgrade both get their paths from file() and their keys from key().
 */
package com.brarolin.security

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object SecureAudioStore {

    private const val ALIAS = "brarolin.download.audio.v1"

    /**
     * Synchronized so that concurrent first calls in this process cannot both pass the lookup and
     * generate the key twice.
     */
    @Synchronized
    fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build()
        )
        return generator.generateKey()
    }

    fun file(context: Context, id: String, partial: Boolean = false): File {
        require(id.length in 1..512)
        val digest = SecureAudioFile.hash(id.toByteArray())
        // The hex form of the id's hash gives a fixed-length, path-safe name, whatever characters
        // the id holds.
        val name = digest.joinToString("") { "%02x".format(it) }
        val directory = File(context.noBackupFilesDir, "secure-audio-v1").apply { mkdirs() }
        return File(directory, name + if (partial) ".part" else ".brarolin")
    }

    /**
     * Uri.encode also escapes slashes, so the id stays one decoded path segment, as open requires.
     */
    fun uri(id: String): String = "brarolin-secure://audio/${Uri.encode(id)}"

    /** Re-encrypts a legacy file into a temporary copy, verifies it, then swaps it in. */
    @Synchronized
    fun upgrade(context: Context, id: String) {
        val source = file(context, id)
        val sourceKey = key()
        SecureAudioFile(source, sourceKey, id, true).use { current ->
            if (!current.legacy) return
            // The source and the copy both exist until the rename, so free space must exceed the
            // source size plus 32 MiB.
            check(context.noBackupFilesDir.usableSpace > source.length() + 32L * 1024 * 1024)
            val replacement = File("${source.path}.upgrade")
            SecureAudioFile.create(replacement, sourceKey, id, current.size)
            try {
                SecureAudioFile(replacement, sourceKey, id, false).use { writer ->
                    val chunks = (current.size + SecureAudioFile.CHUNK - 1) / SecureAudioFile.CHUNK
                    // The chunk count uses ceiling division: a size of 150000 with 64 KiB chunks
                    // gives 3.
                    for (index in 0 until chunks) {
                        val bytes = current.chunk(index)
                        writer.append(replacement, index, bytes, bytes.size)
                        bytes.fill(0)
                    }
                }
                SecureAudioFile(replacement, sourceKey, id, true).use { it.verify() }
                // A failed rename throws and leaves the source in place, and the finally block
                // then removes the copy.
                check(replacement.renameTo(source))
            } finally {
                replacement.delete()
            }
        }
    }

    fun open(context: Context, uri: Uri): SecureAudioFile {
        // Any other URI throws, and SecureAudioDataSource.open wraps that as an IOException.
        require(uri.scheme == "brarolin-secure" && uri.host == "audio" && uri.pathSegments.size == 1)
        val id = uri.pathSegments[0]
        return SecureAudioFile(file(context, id), key(), id, true)
    }
}
