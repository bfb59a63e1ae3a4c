/*
 * The watch's secrets (the pairing token "token" and the notification token "notify"), kept in
 * preferences encrypted with AES-GCM under a key in the device's AndroidKeyStore, as SessionVault
 * does on the phone; a value that can't be read back counts as absent. It also keeps the order ids
 * that WatchNotifications has already notified.
 */
package com.valrovia.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
  private static final String ALIAS = "olimpo.wear.vault.v1";
  private final SharedPreferences prefs;

  Vault(Context context) {
    prefs = context.getSharedPreferences("wear-vault", Context.MODE_PRIVATE);
  }

  String get(String key) {
    String stored = prefs.getString("value." + key, null);
    if (stored == null) return "";
    try {
      byte[] envelope = Base64.decode(stored, Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Arrays.copyOf(envelope, 12)));
      // The key name is bound to the value, so a value moved under another name fails.
      cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
      return new String(cipher.doFinal(envelope, 12, envelope.length - 12), StandardCharsets.UTF_8);
    } catch (Exception unreadable) {
      remove(key);
      return "";
    }
  }

  void put(String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV(), sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] envelope = Arrays.copyOf(iv, iv.length + sealed.length);
    System.arraycopy(sealed, 0, envelope, iv.length, sealed.length);
    if (!prefs.edit().putString("value." + key, Base64.encodeToString(envelope, Base64.NO_WRAP)).commit())
      throw new IllegalStateException("Vault unavailable");
  }

  void remove(String key) {
    prefs.edit().remove("value." + key).commit();
  }

  boolean seen(long id) {
    return prefs.getBoolean("seen." + id, false);
  }

  void seen(long id, boolean value) {
    if (value) prefs.edit().putBoolean("seen." + id, true).commit();
    else prefs.edit().remove("seen." + id).commit();
  }

  private static SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    if (!create) throw new IllegalStateException("Key unavailable");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }
}
