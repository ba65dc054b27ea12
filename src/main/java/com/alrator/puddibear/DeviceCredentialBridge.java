/*
 * Keeps one device-bound signing credential and several encrypted JSON blobs for a host layer, all
 * backed by Android Keystore keys and a single private SharedPreferences file. initialize must run
 * first, because every method that touches preferences reaches them through the stored application
 * context. getCredentialJson creates or reuses an EC key pair chosen by hashing the device id and
 * records that alias as the last one used. sign and commitBinding both depend on that recorded
 * alias. Each JSON blob is sealed with AES-GCM under its own keystore key, and its ciphertext and
 * IV are stored as two Base64 preference entries.
 */
package com.alrator.puddibear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class DeviceCredentialBridge {
  private static final String STORE = "AndroidKeyStore";
  private static final String DELETION_RECEIPTS_ALIAS = "pb-deletion-receipts-v1";
  private static final String PARENT_SESSION_ALIAS = "pb-parent-session";
  private static final String PARENT_SESSION_CIPHERTEXT = "parent_session_ciphertext";
  private static final String PARENT_SESSION_IV = "parent_session_iv";
  private static final String DELETION_RECEIPTS_CIPHERTEXT = "deletion_receipts_ciphertext";
  private static final String DELETION_RECEIPTS_IV = "deletion_receipts_iv";
  private static final String PB01_CONTEXT_ALIAS = "pb-pb01-context";
  private static final String PB01_CONTEXT_CIPHERTEXT = "pb01_context_ciphertext";
  private static final String PB01_CONTEXT_IV = "pb01_context_iv";
  private static final String PB01_ACTIVATION_ALIAS = "pb-pb01-activation";
  private static final String PB01_ACTIVATION_CIPHERTEXT = "pb01_activation_ciphertext";
  private static final String PB01_ACTIVATION_IV = "pb01_activation_iv";
  private static final String PREFS = "pb_device_credential";
  private static final String DEVICE_ID = "device_id";
  private static final String CREDENTIAL_ID = "credential_id";
  private static final String CHILD_ID = "child_id";
  private static final String BINDING_ID = "binding_id";
  private static final String BINDING_GENERATION = "binding_generation";
  private static final String LAST_ALIAS = "last_alias";
  private static final String PENDING_ENSURE_KEY = "pending_ensure_idempotency_key";
  /**
   * Volatile so a context set on one thread is seen by callers on other threads; it stays null
   * until initialize runs.
   */
  private static volatile Context applicationContext;

  private DeviceCredentialBridge() {}

  /**
   * A fixed format number for the stored deletion receipts, which the host can compare against its
   * own expectations.
   */
  public static int getDeletionReceiptStoreVersion() { return 1; }

  public static void initialize(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is required");
    }
    // Keeps the application context rather than the given one, so a short-lived component such as
    // an Activity is not retained by this static field.
    applicationContext = context.getApplicationContext();
  }

  /**
   * Tries the platform serial API, then two system properties, and returns the value trimmed and
   * upper-cased only if it passes a shape check; otherwise it returns null.
   */
  public static String getHardwareSerial() {
    String value = null;
    try {
      value = Build.getSerial();
    } catch (Exception ignored) {
      // Serial access can be rejected; fall back to system properties below.
    }
    // A serial reported as blank or as the literal unknown counts as missing, so the property
    // fallback is tried.
    if (value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value.trim())) {
      try {
        // SystemProperties is reached through reflection, and any reflection failure makes the
        // whole method return null.
        Class<?> props = Class.forName("android.os.SystemProperties");
        value = (String) props.getMethod("get", String.class, String.class)
            .invoke(null, "ro.serialno", "");
        if (value == null || value.trim().isEmpty()) {
          value = (String) props.getMethod("get", String.class, String.class)
              .invoke(null, "ro.boot.serialno", "");
        }
      } catch (Exception ignored) {
        return null;
      }
    }
    String normalized = value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    // The pattern needs a letter or digit first and 6 to 64 characters in all. For example, "
    // ab-123 " becomes "AB-123" and passes, while "abc" becomes "ABC" and fails as too short.
    return normalized == null || "UNKNOWN".equals(normalized) || !normalized.matches("[A-Z0-9][A-Z0-9_-]{5,63}")
        ? null
        : normalized;
  }

  /**
   * Returns a JSON snapshot of the credential for deviceId, creating a P-256 signing key on first
   * use, or returns null on any failure, including a null deviceId.
   */
  public static String getCredentialJson(String deviceId) {
    try {
      // The alias is "pb-device-" followed by 64 lowercase hex digits of SHA-256(deviceId), so the
      // same id always maps to the same key.
      String alias = aliasFor(deviceId);
      KeyStore keyStore = KeyStore.getInstance(STORE);
      keyStore.load(null);
      if (!keyStore.containsAlias(alias)) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_SIGN)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .build());
        generator.generateKeyPair();
      }
      SharedPreferences prefs = preferences();
      // Records this alias so that sign and commitBinding act on the credential most recently
      // fetched.
      SharedPreferences.Editor editor = prefs.edit().putString(LAST_ALIAS, alias);
      // A change of device id drops every binding field tied to the previous id, so stale
      // credential, child or binding data is never reported for the new one.
      if (!deviceId.equals(prefs.getString(DEVICE_ID, null))) {
        editor.putString(DEVICE_ID, deviceId).remove(CREDENTIAL_ID).remove(CHILD_ID)
            .remove(BINDING_ID).remove(BINDING_GENERATION).remove(PENDING_ENSURE_KEY);
      }
      // The commit happens before the fields below are read back, so any fields just removed come
      // out as JSON null.
      editor.commit();
      Certificate certificate = keyStore.getCertificate(alias);
      // The public key is taken from the keystore's certificate and encoded in its standard X.509
      // form before Base64.
      byte[] publicKey = certificate.getPublicKey().getEncoded();
      JSONObject output = new JSONObject();
      output.put(DEVICE_ID, deviceId);
      output.put(CREDENTIAL_ID, nullable(prefs.getString(CREDENTIAL_ID, null)));
      output.put("device_public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP));
      output.put(CHILD_ID, nullable(prefs.getString(CHILD_ID, null)));
      output.put(BINDING_ID, nullable(prefs.getString(BINDING_ID, null)));
      int generation = prefs.getInt(BINDING_GENERATION, 0);
      // A generation of zero, which is also what an unset entry reads as, is emitted as JSON null
      // rather than 0.
      output.put(BINDING_GENERATION, generation > 0 ? generation : JSONObject.NULL);
      output.put(PENDING_ENSURE_KEY, nullable(prefs.getString(PENDING_ENSURE_KEY, null)));
      return output.toString();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Signs the UTF-8 bytes of challenge with the private key of the last alias and returns the
   * DER-encoded ECDSA signature in Base64. It returns null if getCredentialJson has not run or if
   * the key has been lost.
   */
  public static String sign(String challenge) {
    try {
      String alias = preferences().getString(LAST_ALIAS, null);
      if (alias == null) {
        return null;
      }
      KeyStore keyStore = KeyStore.getInstance(STORE);
      keyStore.load(null);
      PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
      if (key == null) {
        return null;
      }
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(key);
      signature.update(challenge.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Saves the binding fields only when every argument is present, generation is positive, the key
   * for deviceId exists, and that key is the one getCredentialJson last handled. A later fetch for
   * another device id makes this return false.
   */
  public static boolean commitBinding(String deviceId, String childId, String credentialId,
      String bindingId, int generation, String ensureKey) {
    if (deviceId == null || childId == null || credentialId == null ||
        bindingId == null || generation <= 0 || ensureKey == null) {
      return false;
    }
    try {
      String alias = aliasFor(deviceId);
      KeyStore keyStore = KeyStore.getInstance(STORE);
      keyStore.load(null);
      if (!keyStore.containsAlias(alias)) {
        return false;
      }
      SharedPreferences prefs = preferences();
      if (!alias.equals(prefs.getString(LAST_ALIAS, null))) {
        return false;
      }
      // The pending ensure key is stored together with the binding, so completeEnsure can later
      // clear it only for this same key.
      return prefs.edit().putString(DEVICE_ID, deviceId).putString(CREDENTIAL_ID, credentialId)
          .putString(CHILD_ID, childId).putString(BINDING_ID, bindingId)
          .putInt(BINDING_GENERATION, generation).putString(PENDING_ENSURE_KEY, ensureKey)
          .commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Clears the pending ensure key only when it equals ensureKey, so a call with an older key
   * leaves a newer pending key in place.
   */
  public static void completeEnsure(String ensureKey) {
    if (ensureKey == null) {
      return;
    }
    SharedPreferences prefs = preferences();
    if (!ensureKey.equals(prefs.getString(PENDING_ENSURE_KEY, null))) {
      return;
    }
    prefs.edit().remove(PENDING_ENSURE_KEY).commit();
  }

  /**
   * Accepts up to 16,384 chars, counted in UTF-16 units rather than bytes, and stores the
   * ciphertext and IV in one commit.
   */
  public static synchronized boolean storeParentSessionJson(String value) {
    try {
      if (value == null || value.isEmpty() || value.length() > 16_384) {
        return false;
      }
      SecretKey key = parentSessionKey();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one, which is read back with getIV after
      // encryption and stored next to the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      return preferences().edit()
          .putString(PARENT_SESSION_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
          .putString(PARENT_SESSION_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns null when nothing is stored. A decryption failure, such as a lost key or altered data,
   * also returns null and wipes both stored entries.
   */
  public static synchronized String getParentSessionJson() {
    try {
      SharedPreferences prefs = preferences();
      String encoded = prefs.getString(PARENT_SESSION_CIPHERTEXT, null);
      String iv = prefs.getString(PARENT_SESSION_IV, null);
      if (encoded == null || iv == null) {
        return null;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, parentSessionKey(),
          new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      byte[] plaintext = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
      return new String(plaintext, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      clearParentSession();
      return null;
    }
  }

  public static synchronized boolean clearParentSession() {
    return preferences().edit()
        .remove(PARENT_SESSION_CIPHERTEXT)
        .remove(PARENT_SESSION_IV)
        .commit();
  }

  /**
   * Clears the stored session only when its authSessionId equals the one given. It returns true
   * when nothing is stored or the ids differ, and false for a blank argument, a half-stored pair
   * or any read or parse failure.
   */
  public static synchronized boolean clearParentSessionIfMatches(String authSessionId) {
    try {
      if (authSessionId == null || authSessionId.isEmpty()) {
        return false;
      }
      SharedPreferences prefs = preferences();
      String encoded = prefs.getString(PARENT_SESSION_CIPHERTEXT, null);
      String iv = prefs.getString(PARENT_SESSION_IV, null);
      if (encoded == null && iv == null) {
        return true;
      }
      // Exactly one of the two entries is present, which cannot be decrypted, so this reports
      // failure without clearing.
      if (encoded == null || iv == null) {
        return false;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, parentSessionKey(),
          new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      JSONObject session = new JSONObject(new String(
          cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8));
      // getString throws when the field is missing, and the catch below turns that into false with
      // the data left stored.
      String storedAuthSessionId = session.getString("authSessionId");
      if (storedAuthSessionId.isEmpty()) {
        return false;
      }
      // When the ids differ, the short-circuit returns true without clearing; when they match, the
      // result is whether the clear committed.
      return !authSessionId.equals(storedAuthSessionId) || clearParentSession();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The 131,072 limit applies to UTF-8 bytes, unlike the char-count limits used for the other
   * blobs.
   */
  public static synchronized boolean storeDeletionReceiptsJson(String value) {
    try {
      if (value == null || value.isEmpty()) return false;
      byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
      if (plaintext.length > 131_072) return false;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, aesKey(DELETION_RECEIPTS_ALIAS));
      // The alias string is bound into the tag as associated data, so decryption must supply the
      // same bytes or doFinal throws.
      cipher.updateAAD(DELETION_RECEIPTS_ALIAS.getBytes(StandardCharsets.UTF_8));
      return preferences().edit()
          .putString(DELETION_RECEIPTS_CIPHERTEXT, Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP))
          .putString(DELETION_RECEIPTS_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit();
    } catch (Exception ignored) { return false; }
  }

  /**
   * An empty store reads as an empty JSON array. A half-stored pair, a failed decryption or an
   * out-of-range length returns null, and none of these clears the stored data.
   */
  public static synchronized String getDeletionReceiptsJson() {
    try {
      SharedPreferences prefs = preferences();
      String encoded = prefs.getString(DELETION_RECEIPTS_CIPHERTEXT, null);
      String iv = prefs.getString(DELETION_RECEIPTS_IV, null);
      if (encoded == null && iv == null) return "[]";
      if (encoded == null || iv == null) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, aesKey(DELETION_RECEIPTS_ALIAS),
          new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      cipher.updateAAD(DELETION_RECEIPTS_ALIAS.getBytes(StandardCharsets.UTF_8));
      byte[] plaintext = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
      return plaintext.length == 0 || plaintext.length > 131_072 ? null
          : new String(plaintext, StandardCharsets.UTF_8);
    } catch (Exception ignored) { return null; }
  }

  /**
   * Follows the same seal-and-store steps as the parent session, but under its own keystore key,
   * with a 32,768-char limit and no associated data.
   */
  public static synchronized boolean storePb01ContextJson(String contextJson) {
    try {
      if (contextJson == null || contextJson.isEmpty() || contextJson.length() > 32_768) return false;
      SecretKey key = aesKey(PB01_CONTEXT_ALIAS);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] encrypted = cipher.doFinal(contextJson.getBytes(StandardCharsets.UTF_8));
      return preferences()
          .edit()
          .putString(PB01_CONTEXT_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .putString(PB01_CONTEXT_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Any missing entry returns null without clearing, but a decryption failure wipes both entries.
   */
  public static synchronized String getPb01ContextJson() {
    try {
      SharedPreferences prefs = preferences();
      String ciphertext = prefs.getString(PB01_CONTEXT_CIPHERTEXT, null);
      String ivText = prefs.getString(PB01_CONTEXT_IV, null);
      if (ciphertext == null || ivText == null) return null;
      SecretKey key = aesKey(PB01_CONTEXT_ALIAS);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key,
          new GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP)));
      byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
      return new String(plaintext, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      clearPb01Context();
      return null;
    }
  }

  /**
   * Not wrapped in try, so calling it before initialize throws IllegalStateException to the
   * caller.
   */
  public static synchronized boolean clearPb01Context() {
    return preferences()
        .edit()
        .remove(PB01_CONTEXT_CIPHERTEXT)
        .remove(PB01_CONTEXT_IV)
        .commit();
  }

  /**
   * Same scheme as the context blob, with its own key and preference entries, so clearing one
   * never affects the other.
   */
  public static synchronized boolean storePb01ActivationJson(String activationJson) {
    try {
      if (activationJson == null || activationJson.isEmpty() || activationJson.length() > 32_768) {
        return false;
      }
      SecretKey key = aesKey(PB01_ACTIVATION_ALIAS);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] encrypted = cipher.doFinal(activationJson.getBytes(StandardCharsets.UTF_8));
      return preferences()
          .edit()
          .putString(PB01_ACTIVATION_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .putString(PB01_ACTIVATION_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A decryption failure clears the stored activation data before returning null.
   */
  public static synchronized String getPb01ActivationJson() {
    try {
      SharedPreferences prefs = preferences();
      String ciphertext = prefs.getString(PB01_ACTIVATION_CIPHERTEXT, null);
      String ivText = prefs.getString(PB01_ACTIVATION_IV, null);
      if (ciphertext == null || ivText == null) return null;
      SecretKey key = aesKey(PB01_ACTIVATION_ALIAS);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key,
          new GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP)));
      byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
      return new String(plaintext, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      clearPb01Activation();
      return null;
    }
  }

  public static synchronized boolean clearPb01Activation() {
    return preferences()
        .edit()
        .remove(PB01_ACTIVATION_CIPHERTEXT)
        .remove(PB01_ACTIVATION_IV)
        .commit();
  }

  private static SecretKey parentSessionKey() throws Exception {
    return aesKey(PARENT_SESSION_ALIAS);
  }

  /**
   * Each call reopens the named private preferences file. The exception thrown when the class is
   * uninitialised is caught by most public methods, but not by completeEnsure or the clear
   * methods.
   */
  private static SharedPreferences preferences() {
    Context context = applicationContext;
    if (context == null) {
      throw new IllegalStateException("DeviceCredentialBridge is not initialized");
    }
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Creates a 256-bit-capable AES key for GCM with no padding under alias on first use, then
   * fetches it. Later calls with the same alias return that same key.
   */
  private static SecretKey aesKey(String alias) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(STORE);
    keyStore.load(null);
    if (!keyStore.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, STORE);
      generator.init(new KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(alias, null);
  }

  private static String aliasFor(String deviceId) {
    return "pb-device-" + hash(deviceId);
  }

  /**
   * Returns lowercase hex, two digits per byte, so the result is always 64 characters; a null
   * value fails here and is rethrown unchecked.
   */
  private static String hash(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        output.append(String.format("%02x", b));
      }
      return output.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Blank or whitespace-only strings are mapped to JSON null, the same as absent ones.
   */
  private static Object nullable(String value) {
    return value == null || value.trim().isEmpty() ? JSONObject.NULL : value;
  }
}
