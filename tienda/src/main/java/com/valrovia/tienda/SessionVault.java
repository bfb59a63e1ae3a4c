/*
 * Keeps one sealed session token in a file under the no-backup directory, encrypted with an
 * AES-256 GCM key held in the Android keystore under a fixed alias. save creates the key on first
 * use and replaces the file atomically. load only works with an existing key, and any failure
 * deletes the file and returns an empty string, so callers see no session instead of an error.
 */
package com.valrovia.tienda;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Keystore-protected storage for the device session, kept out of backups. */
final class SessionVault {
    private static final String ALIAS = "olimpo.store.device-session.v1";

    private final AtomicFile file;

    SessionVault(Context context) {
        file = new AtomicFile(new File(
                context.getNoBackupFilesDir(), "device-session.bin"));
    }

    /**
     * Returns the stored key if the alias exists. With create false a missing key throws, so load
     * never makes a new key that could not have sealed the file. With create true a new key is
     * generated, restricted to GCM without padding.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) throw new IllegalStateException("Key unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    void clear() {
        // Deletes only the file; the keystore key is kept for the next save.
        file.delete();
    }

    String load() {
        try (FileInputStream input = file.openRead()) {
            // One byte more than a valid envelope, so oversized files are rejected
            byte[] envelope = new byte[94];
            int offset = 0;
            // read can return fewer bytes than asked, so the loop continues until the 94-byte
            // buffer is full or the stream ends.
            while (offset < envelope.length) {
                int read = input.read(
                        envelope, offset, envelope.length - offset);
                if (read == -1) break;
                offset += read;
            }
            // Only the bytes actually read are passed on, so a short file or one longer than 93
            // bytes fails the length check in open.
            return SessionCipher.open(key(false),
                    Arrays.copyOf(envelope, offset));
        } catch (Exception ignored) {
            // Any error, including a missing file, a missing key or failed authentication,
            // discards the stored session.
            clear();
            return "";
        }
    }

    void save(String token) throws Exception {
        // Sealing happens before the file is opened, so an invalid token throws without touching
        // the existing file.
        byte[] envelope = SessionCipher.seal(key(true), token);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(envelope);
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partly written new file and leaves the previous contents in
            // place, and the error is then rethrown.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
