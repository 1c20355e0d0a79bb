/*
 * Reads and writes a chunked AES-GCM audio container whose header binds a media id and plaintext
 * size, and, in the current format, wraps a random per-file data key under the caller's master
 * key. The constructor validates the header, recovers the chunk key and the header hash, then
 * checks the file length, so chunk, verify and completedBytes work on an opened, validated file.
 * create writes only the header; append then adds encrypted chunks to a target file strictly in
 * index order. Each chunk stores a 12-byte nonce and its ciphertext with a 16-byte tag,
 * authenticated together with the header hash and the chunk index.
 */
package com.brarolin.security;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureAudioFile implements Closeable {
    public static final int CHUNK = 64 * 1024;
    /**
     * Per-chunk bytes beyond the plaintext: a 12-byte nonce plus a 16-byte GCM tag.
     */
    public static final int OVERHEAD = 28;
    /**
     * 48 identity bytes, a 12-byte nonce, a 48-byte wrapped key (32 plus a tag), a 12-byte nonce
     * and a 16-byte header tag.
     */
    public static final int HEADER = 136;
    private static final byte[] MAGIC = "AURUMA02".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    public final boolean legacy;
    public final long size;
    private final int headerSize;
    private final RandomAccessFile file;
    private final SecretKey key;
    private final byte[] binding;

    public SecureAudioFile(File path, SecretKey masterKey, String mediaId, boolean checkSize) throws Exception {
        file = new RandomAccessFile(path, "r");
        try {
            byte[] magic = new byte[8];
            file.readFully(magic);
            legacy = Arrays.equals(magic, "AURUMA01".getBytes(StandardCharsets.US_ASCII));
            if (!legacy && !Arrays.equals(magic, MAGIC)) throw new IOException("Invalid secure audio version");
            // Legacy headers stop after the 48 identity bytes, a 12-byte nonce and a 16-byte tag.
            headerSize = legacy ? 76 : HEADER;
            byte[] header = new byte[headerSize];
            file.seek(0);
            file.readFully(header);
            byte[] identity = Arrays.copyOf(header, 48);
            // The identity is magic, then the 8-byte size, then the 32-byte media id hash, and
            // serves as the GCM associated data.
            size = ByteBuffer.wrap(identity, 8, 8).getLong();
            if (size <= 0 || size > 2147483648L || !MessageDigest.isEqual(hash(mediaId.getBytes(StandardCharsets.UTF_8)), Arrays.copyOfRange(header, 16, 48))) throw new IOException("Invalid secure audio identity");
            if (legacy) {
                // Legacy files encrypt their chunks directly with the caller's key
                key = masterKey;
                // Decrypting the empty ciphertext only checks the tag, so a wrong key or altered
                // identity throws here.
                crypt(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOfRange(header, 48, 60), identity, Arrays.copyOfRange(header, 60, 76));
            } else {
                // Current files carry a wrapped per-file data key plus a tag authenticating the header
                byte[] raw = crypt(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOfRange(header, 48, 60), identity, Arrays.copyOfRange(header, 60, 108));
                if (raw.length != 32) throw new IOException("Invalid data key");
                key = new SecretKeySpec(raw, "AES");
                Arrays.fill(raw, (byte) 0);
                // Checks the header tag over the first 108 bytes with the unwrapped data key, so
                // changes to the wrapped key or nonce are rejected.
                crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(header, 108, 120), Arrays.copyOf(header, 108), Arrays.copyOfRange(header, 120, 136));
            }
            // Every chunk's associated data includes this hash, so chunks only decrypt against the
            // exact header they were written for.
            binding = hash(header);
            // For size 100000 there are two chunks, giving 136 + 100000 + 56 = 100192 bytes.
            long secureSize = headerSize + size + ((size + CHUNK - 1) / CHUNK) * OVERHEAD;
            // && binds tighter than ||, so a longer file is always rejected, while a shorter,
            // partial file passes unless checkSize is set.
            if (checkSize && file.length() != secureSize || file.length() > secureSize) throw new IOException("Secure audio length changed");
        } catch (Exception error) {
            // The object is never returned on failure, so the handle is closed here before
            // rethrowing.
            file.close();
            throw error;
        }
    }

    public static byte[] hash(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    private static byte[] crypt(int mode, SecretKey value, byte[] nonce, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, value, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    public static void create(File path, SecretKey masterKey, String mediaId, long size) throws Exception {
        if (size <= 0 || size > 2147483648L) throw new IOException("Invalid audio size");
        byte[] identity = ByteBuffer.allocate(48).put(MAGIC).putLong(size).put(hash(mediaId.getBytes(StandardCharsets.UTF_8))).array();
        byte[] headerNonce = new byte[12];
        byte[] rawKey = new byte[32];
        byte[] dataNonce = new byte[12];
        RANDOM.nextBytes(headerNonce);
        RANDOM.nextBytes(rawKey);
        RANDOM.nextBytes(dataNonce);
        byte[] wrapped = crypt(Cipher.ENCRYPT_MODE, masterKey, headerNonce, identity, rawKey);
        byte[] prefix = ByteBuffer.allocate(48 + 12 + 48).put(identity).put(headerNonce).put(wrapped).array();
        // Encrypting no data yields just the 16-byte tag over the prefix.
        byte[] headerTag = crypt(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"), dataNonce, prefix, new byte[0]);
        Arrays.fill(rawKey, (byte) 0);
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(prefix);
            output.write(dataNonce);
            output.write(headerTag);
            output.getFD().sync();
        }
    }

    private byte[] aad(long chunk) {
        // 32-byte header hash followed by the 8-byte chunk index.
        return ByteBuffer.allocate(40).put(binding).putLong(chunk).array();
    }

    public byte[] chunk(long index) throws Exception {
        long plainOffset = index * CHUNK;
        if (plainOffset < 0 || plainOffset >= size) throw new EOFException();
        // Only the last chunk may be short: for size 100000, index 1 holds 34464 bytes.
        int plainLength = (int) Math.min(CHUNK, size - plainOffset);
        byte[] nonce = new byte[12];
        byte[] encrypted = new byte[plainLength + 16];
        // Chunk slots are CHUNK + OVERHEAD bytes, so the offset assumes every earlier chunk was
        // full.
        file.seek(headerSize + index * (CHUNK + OVERHEAD));
        file.readFully(nonce);
        file.readFully(encrypted);
        return crypt(Cipher.DECRYPT_MODE, key, nonce, aad(index), encrypted);
    }

    public void append(File target, long index, byte[] plain, int length) throws Exception {
        long plainOffset = index * CHUNK;
        int expected = (int) Math.min(CHUNK, size - plainOffset);
        if (length != expected) throw new IOException("Invalid chunk size");
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, nonce, aad(index), Arrays.copyOf(plain, length));
        try (RandomAccessFile output = new RandomAccessFile(target, "rw")) {
            long expectedLength = headerSize + index * (CHUNK + OVERHEAD);
            // The target must end exactly where this chunk's slot begins, which forces chunks to
            // be appended in order with no gaps or repeats.
            if (output.length() != expectedLength) throw new IOException("Invalid resume offset");
            output.seek(expectedLength);
            output.write(nonce);
            output.write(encrypted);
            output.getFD().sync();
        }
    }

    public long completedBytes() throws IOException {
        // Counts whole slots only; a trailing partial slot is ignored.
        long full = (file.length() - headerSize) / (CHUNK + OVERHEAD) * CHUNK;
        long secureSize = headerSize + size + ((size + CHUNK - 1) / CHUNK) * OVERHEAD;
        // A short final chunk counts only once the file has its full length, and min caps the
        // result at size.
        return file.length() == secureSize ? size : Math.min(full, size);
    }

    public void verify() throws Exception {
        // Stops at the first chunk that fails to read or authenticate, propagating that exception.
        for (long index = 0; index * CHUNK < size; index++) chunk(index);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
