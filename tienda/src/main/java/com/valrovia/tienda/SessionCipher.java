/*
 * Seals a session token of 64 lowercase hex characters with AES-GCM into a fixed layout: the
 * version byte 1, the 12-byte IV chosen by the cipher, then the ciphertext with its tag. The whole
 * envelope is bound to a constant associated-data label, and open reverses the process, rejecting
 * anything that does not authenticate and decrypt to a valid token.
 */
package com.valrovia.tienda;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Versioned authenticated encryption of device session tokens. */
public final class SessionCipher {
    private static final byte[] AAD = "SampleStore/device-session/v1".getBytes(StandardCharsets.UTF_8);

    public static byte[] seal(SecretKey key, String token) throws Exception {
        if (!validToken(token)) throw new IllegalArgumentException("Invalid token");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(AAD);
        // The cipher generates a fresh IV during init, and only a 12-byte IV fits the envelope
        // layout.
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IllegalArgumentException("Invalid IV");
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] envelope = new byte[13 + ciphertext.length];
        envelope[0] = 1;
        System.arraycopy(iv, 0, envelope, 1, iv.length);
        System.arraycopy(ciphertext, 0, envelope, 13, ciphertext.length);
        return envelope;
    }

    public static String open(SecretKey key, byte[] envelope) throws Exception {
        // 93 is 1 version byte, 12 IV bytes, 64 token bytes and 16 tag bytes, so only envelopes
        // sealed from a valid token pass. A tag mismatch makes doFinal throw.
        if (envelope == null || envelope.length != 93 || envelope[0] != 1) {
            throw new IllegalArgumentException("Invalid envelope");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 1, 13)));
        cipher.updateAAD(AAD);
        String token = new String(
                cipher.doFinal(envelope, 13, envelope.length - 13), StandardCharsets.UTF_8);
        if (!validToken(token)) throw new IllegalArgumentException("Invalid token");
        return token;
    }

    public static boolean validToken(String token) {
        // Uppercase hex digits and any length other than 64 are rejected, and null gives false.
        return token != null && token.matches("[a-f0-9]{64}");
    }
}
