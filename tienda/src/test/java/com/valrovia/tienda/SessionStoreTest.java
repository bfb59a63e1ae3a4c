/*
 * Checks that SessionVault keeps a token across instances in the no-backup files folder and drops
 * a file that no longer opens. It also checks that SessionCipher.seal and open round-trip a token
 * under an AES key, refusing a short envelope, another version byte or another key.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import javax.crypto.KeyGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device session: sealed by SessionCipher, kept by SessionVault under the keystore's key. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    /**
     * 64 lowercase hex characters; the same text in upper case is refused as a token below.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    @Test public void vaultKeepsTheTokenAndDropsAFileThatDoesNotOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionVault vault = new SessionVault(context);
        vault.save(TOKEN);
        assertEquals(TOKEN, new SessionVault(context).load());

        File file = new File(context.getNoBackupFilesDir(), "device-session.bin");
        // Flipping the lowest bit of byte 40 breaks the sealed file, so load returns empty and
        // deletes the file.
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.seek(40);
            int value = data.read();
            data.seek(40);
            data.write(value ^ 1);
        }
        assertEquals("", vault.load());
        assertFalse("a broken envelope is removed", file.exists());
        try {
            // A string that is not a valid token is refused before anything is kept, so the vault
            // stays empty.
            vault.save("not-a-token");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("", vault.load());
        }
    }

    @Test public void cipherOpensOnlyWithItsKeyAndLayout() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        javax.crypto.SecretKey key = generator.generateKey();
        byte[] envelope = SessionCipher.seal(key, TOKEN);
        assertEquals(93, envelope.length);
        assertEquals(TOKEN, SessionCipher.open(key, envelope));
        assertFalse("a fresh IV each time", java.util.Arrays.equals(envelope, SessionCipher.seal(key, TOKEN)));
        // An envelope one byte short, or one with version byte 2, is refused as malformed; a wrong
        // key instead fails the cipher's authentication.
        for (byte[] bad : new byte[][]{java.util.Arrays.copyOf(envelope, 92), version(envelope, 2)}) {
            try { SessionCipher.open(key, bad); fail(); } catch (IllegalArgumentException expected) { }
        }
        try { SessionCipher.open(generator.generateKey(), envelope); fail("another key"); }
        catch (javax.crypto.AEADBadTagException expected) { }
        assertFalse(SessionCipher.validToken(TOKEN.toUpperCase()));
    }

    /**
     * Copies the envelope with its first byte, the version, replaced.
     */
    private static byte[] version(byte[] envelope, int version) {
        byte[] copy = envelope.clone();
        copy[0] = (byte) version;
        return copy;
    }
}
