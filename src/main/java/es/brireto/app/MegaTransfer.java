/*
 * Decrypts a MEGA file from a stream into an output stream while rebuilding its MAC. Ciphertext is
 * read in chunks that start at 128 KiB and grow by 128 KiB up to 1 MiB. Each chunk is decrypted
 * and written, then its own CBC-MAC is folded into the running MAC. The MAC is compared only after
 * the last byte is written, so on a mismatch the caller already holds all the plaintext and
 * receives the exception afterwards.
 */
package es.brireto.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming decryption of a MEGA file. The content is decrypted with AES-CTR;
 * integrity is checked with per-chunk AES-CBC MACs folded through AES-ECB and
 * finally condensed to 8 bytes.
 */
final class MegaTransfer {
    /** Receives progress in the 0-99 range. */
    interface Progress {
        /**
         * Called after each chunk; an IOException thrown here stops the copy and leaves it.
         */
        void update(int percent) throws IOException;
    }
    private static final int MAX_CHUNK = 1024 * 1024; // Largest chunk size
    private static final int STEP = 128 * 1024; // First chunk size and growth step
    static void copy(InputStream input, OutputStream output, long size,
                     byte[] key, Progress progress)
            throws IOException, GeneralSecurityException {
        // Rejects an empty or negative size and any key that is not 32 bytes.
        if (size <= 0 || key.length != 32) {
            throw new IOException("El archivo de MEGA no está disponible.");
        }
        // AES key: the first 16 key bytes XORed with the last 16.
        byte[] keyBytes = new byte[16];
        for (int index = 0; index < keyBytes.length; index++) {
            keyBytes[index] = (byte) (key[index] ^ key[index + 16]);
        }
        SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
        // Bytes 16-23 form the nonce in the high half of the counter; the low 8 bytes start at
        // zero.
        byte[] counter = new byte[16];
        System.arraycopy(key, 16, counter, 0, 8);
        // Chunk MAC IV: the same nonce written twice.
        byte[] chunkIv = counter.clone();
        System.arraycopy(key, 16, chunkIv, 8, 8);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(counter));
        Cipher chunkCbc = Cipher.getInstance("AES/CBC/NoPadding");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] mac = new byte[16];
        // Sized for the largest chunk; encrypted is reused as the CBC output once a chunk is
        // decrypted.
        byte[] encrypted = new byte[MAX_CHUNK];
        byte[] decrypted = new byte[MAX_CHUNK];
        DataInputStream stream = new DataInputStream(input);
        long read = 0;
        int chunkSize = STEP;
        int padded = 0;
        while (read < size) {
            int length = (int) Math.min(chunkSize, size - read);
            // readFully throws EOFException if the stream ends before size bytes.
            stream.readFully(encrypted, 0, length);
            if (read + length == size) {
                ctr.doFinal(encrypted, 0, length, decrypted, 0);
            } else {
                ctr.update(encrypted, 0, length, decrypted, 0);
            }
            output.write(decrypted, 0, length);
            // Rounds up to a block multiple, e.g. 100 gives 112, and zero-fills the tail, which
            // may still hold bytes from an earlier chunk.
            padded = (length + 15) & ~15;
            Arrays.fill(decrypted, length, padded, (byte) 0);
            chunkCbc.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(chunkIv));
            chunkCbc.doFinal(decrypted, 0, padded, encrypted, 0);
            // Only the final CBC block, at padded - 16, is the chunk MAC.
            mac = fold(ecb, mac, encrypted, padded - 16);
            read += length;
            // Capped at 99, e.g. 50 of 200 bytes gives 25; returning normally marks completion.
            progress.update(Math.min(99, (int) (read * 100.0 / size)));
            // Grows only while data remains, so after the loop chunkSize is the size planned for
            // the final chunk.
            if (read < size) chunkSize = Math.min(MAX_CHUNK, chunkSize + STEP);
        }
        // The expected MAC is the last 8 key bytes.
        byte[] expectedMac = Arrays.copyOfRange(key, 24, 32);
        // Example: a 128 KiB file gives padded == chunkSize == 131072, while a 100-byte file
        // gives 112 against 131072.
        boolean lastChunkFull = padded == chunkSize;
        // When the last chunk filled its whole size, a MAC folded once more
        // with the chunk IV is accepted as well.
        if (!MessageDigest.isEqual(condense(mac), expectedMac)
                && (!lastChunkFull || !MessageDigest.isEqual(
                        condense(fold(ecb, mac, chunkIv, 0)), expectedMac))) {
            throw new IOException("MEGA no ha podido verificar la integridad del archivo.");
        }
    }
    /**
     * XORs 16 bytes of block into a copy of mac and encrypts the result; the mac passed in is left
     * unchanged.
     */
    private static byte[] fold(Cipher ecb, byte[] mac, byte[] block, int offset)
            throws GeneralSecurityException {
        byte[] next = mac.clone();
        for (int index = 0; index < next.length; index++) {
            next[index] ^= block[offset + index];
        }
        return ecb.doFinal(next);
    }
    /**
     * Folds 16 bytes into 8: bytes 0-3 XOR 4-7, then 8-11 XOR 12-15.
     */
    private static byte[] condense(byte[] mac) {
        byte[] result = new byte[8];
        for (int index = 0; index < 4; index++) {
            result[index] = (byte) (mac[index] ^ mac[index + 4]);
            result[index + 4] = (byte) (mac[index + 8] ^ mac[index + 12]);
        }
        return result;
    }
}
