/*
 * Robolectric tests for DeviceCredentialBridge, driven only through its static methods after setUp
 * has registered a keystore provider, started the Unity activity and initialized the bridge.
 * Several tests also read or edit the bridge's SharedPreferences file directly, to check the
 * stored form or to damage it on purpose. The tests cover the device key and its signatures, the
 * binding that is kept for the last device id, how the hardware serial is cleaned up, the
 * encrypted parent session with clearing by session id, the byte bound on deletion receipts, and
 * PB01 context and activation data that are stored apart.
 */
package com.alrator.puddibear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceCredentialBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The host's part: the device keystore is registered before the app runs.
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The bridge is initialized against the started activity, which gives it the Context for
        // the preferences file and the keystore work the tests call.
        DeviceCredentialBridge.initialize(activity);
    }

    /**
     * This is the bridge's own preferences file. Tests open it to check that values are stored
     * encrypted and to remove or damage single entries.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("pb_device_credential", Context.MODE_PRIVATE);
    }

    private static String repeat(char c, int count) {
        return String.valueOf(c).repeat(count);
    }

    @Test
    public void credentialKeySignsAndBindingIsKeptForTheLastDevice() throws Exception {
        // The first request for a device id makes the credential. No binding exists yet, and the
        // public key arrives as Base64 X.509 bytes for an EC key.
        final JSONObject credential = new JSONObject(DeviceCredentialBridge.getCredentialJson("dev-1"));
        assertEquals("dev-1", credential.getString("device_id"));
        assertTrue(credential.isNull("binding_id"));
        final byte[] encoded = Base64.decode(credential.getString("device_public_key"), Base64.NO_WRAP);
        final PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        // Asking again for the same id returns the same public key, so the key pair is made once
        // and then reused.
        assertEquals(credential.getString("device_public_key"),
                new JSONObject(DeviceCredentialBridge.getCredentialJson("dev-1")).getString("device_public_key"));

        // Checking the signature against the credential's public key shows that sign uses that
        // key's private half over the UTF-8 bytes of the challenge.
        final Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update("challenge-1".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(DeviceCredentialBridge.sign("challenge-1"), Base64.NO_WRAP)));

        // A successful commit shows up in the credential JSON as binding_id, binding_generation
        // and the pending ensure key.
        assertTrue(DeviceCredentialBridge.commitBinding("dev-1", "child", "cred", "bind", 3, "ensure-1"));
        final JSONObject bound = new JSONObject(DeviceCredentialBridge.getCredentialJson("dev-1"));
        assertEquals("bind", bound.getString("binding_id"));
        assertEquals(3, bound.getInt("binding_generation"));
        assertEquals("ensure-1", bound.getString("pending_ensure_idempotency_key"));

        // completeEnsure clears the pending key only when it gets the same key. A different key
        // leaves the stored value as it was.
        DeviceCredentialBridge.completeEnsure("ensure-other");
        assertEquals("ensure-1", prefs().getString("pending_ensure_idempotency_key", null));
        DeviceCredentialBridge.completeEnsure("ensure-1");
        assertNull(prefs().getString("pending_ensure_idempotency_key", null));
    }

    @Test
    public void aNewDeviceIdDropsTheBindingAndOnlyTheLastIdMayBind() throws Exception {
        DeviceCredentialBridge.getCredentialJson("dev-1");
        assertTrue(DeviceCredentialBridge.commitBinding("dev-1", "child", "cred", "bind", 1, "e"));
        // Asking for a different device id drops the binding, credential id and generation from
        // the earlier one.
        final JSONObject other = new JSONObject(DeviceCredentialBridge.getCredentialJson("dev-2"));
        assertTrue(other.isNull("binding_id"));
        assertTrue(other.isNull("credential_id"));
        assertTrue(other.isNull("binding_generation"));

        // A commit is refused for an id that is no longer the last one, for an id that has no key,
        // and for generation 0. The last id with generation 1 is accepted.
        assertFalse("not the last id", DeviceCredentialBridge.commitBinding("dev-1", "c", "c", "b", 1, "e"));
        assertFalse("no key", DeviceCredentialBridge.commitBinding("dev-3", "c", "c", "b", 1, "e"));
        assertFalse("generation below 1", DeviceCredentialBridge.commitBinding("dev-2", "c", "c", "b", 0, "e"));
        assertTrue(DeviceCredentialBridge.commitBinding("dev-2", "c", "c", "b", 1, "e"));
    }

    @Test
    public void signNeedsACredentialFirst() {
        // No credential exists yet in this test, so sign has no key and returns null. A null
        // device id also gives null.
        assertNull(DeviceCredentialBridge.sign("challenge"));
        assertNull(DeviceCredentialBridge.getCredentialJson(null));
    }

    @Test
    public void hardwareSerialIsNormalisedOrNull() {
        // The serial is trimmed and upper-cased. A three-character value, a value that starts with
        // a dash, and "unknown" all give null.
        ShadowBuild.setSerial(" ab12-cd34 ");
        assertEquals("AB12-CD34", DeviceCredentialBridge.getHardwareSerial());
        ShadowBuild.setSerial("abc");
        assertNull(DeviceCredentialBridge.getHardwareSerial());
        ShadowBuild.setSerial("-AB12CD34");
        assertNull(DeviceCredentialBridge.getHardwareSerial());
        ShadowBuild.setSerial("unknown");
        assertNull(DeviceCredentialBridge.getHardwareSerial());
    }

    @Test
    public void parentSessionIsStoredReadAndClearedByMatchingId() {
        final String session = "{\"authSessionId\":\"s-1\",\"token\":\"t\"}";
        // With nothing stored, clearing by id counts as done and returns true.
        assertTrue(DeviceCredentialBridge.clearParentSessionIfMatches("s-1"));
        assertTrue(DeviceCredentialBridge.storeParentSessionJson(session));
        // The stored value is not the plain JSON, and reading it back returns the exact original
        // string.
        assertNotEquals(session, prefs().getString("parent_session_ciphertext", null));
        assertEquals(session, DeviceCredentialBridge.getParentSessionJson());

        // An empty id is refused. A different id returns true but leaves the session in place, and
        // only the matching id clears it.
        assertFalse(DeviceCredentialBridge.clearParentSessionIfMatches(""));
        assertTrue(DeviceCredentialBridge.clearParentSessionIfMatches("s-2"));
        assertEquals(session, DeviceCredentialBridge.getParentSessionJson());
        assertTrue(DeviceCredentialBridge.clearParentSessionIfMatches("s-1"));
        assertNull(DeviceCredentialBridge.getParentSessionJson());

        assertTrue(DeviceCredentialBridge.storeParentSessionJson(session));
        assertTrue(DeviceCredentialBridge.clearParentSession());
        assertNull(DeviceCredentialBridge.getParentSessionJson());

        // All of these are one-byte characters: 16,384 is the largest accepted size, and an empty
        // session is refused.
        assertFalse(DeviceCredentialBridge.storeParentSessionJson(""));
        assertFalse(DeviceCredentialBridge.storeParentSessionJson(repeat('x', 16_385)));
        assertTrue(DeviceCredentialBridge.storeParentSessionJson(repeat('x', 16_384)));
    }

    @Test
    public void unreadableAndHalfWrittenSessionsAreHandledAsWritten() {
        // With the IV gone, only half of the stored pair is left. Clearing by id then returns
        // false and does not touch the ciphertext.
        assertTrue(DeviceCredentialBridge.storeParentSessionJson("{\"authSessionId\":\"s-1\"}"));
        prefs().edit().remove("parent_session_iv").commit();
        assertFalse("half-written pair", DeviceCredentialBridge.clearParentSessionIfMatches("s-1"));
        assertTrue(prefs().contains("parent_session_ciphertext"));

        assertTrue(DeviceCredentialBridge.storeParentSessionJson("{\"authSessionId\":\"s-1\"}"));
        // A ciphertext that cannot be decrypted makes the read return null, and the whole session
        // is removed, IV included.
        prefs().edit().putString("parent_session_ciphertext", "AAAA").commit();
        assertNull(DeviceCredentialBridge.getParentSessionJson());
        assertFalse("an unreadable session is wiped", prefs().contains("parent_session_iv"));

        // A session with no authSessionId can never match an id, so clearing by id returns false.
        assertTrue(DeviceCredentialBridge.storeParentSessionJson("{\"token\":\"t\"}"));
        assertFalse("no id", DeviceCredentialBridge.clearParentSessionIfMatches("s-1"));
    }

    @Test
    public void deletionReceiptsRoundTripWithinTheirByteBound() {
        // An empty store reads as an empty JSON array, not null.
        assertEquals(1, DeviceCredentialBridge.getDeletionReceiptStoreVersion());
        assertEquals("[]", DeviceCredentialBridge.getDeletionReceiptsJson());
        assertTrue(DeviceCredentialBridge.storeDeletionReceiptsJson("[{\"id\":\"r1\"}]"));
        assertEquals("[{\"id\":\"r1\"}]", DeviceCredentialBridge.getDeletionReceiptsJson());

        // 43,691 three-byte characters are 131,073 UTF-8 bytes.
        assertFalse(DeviceCredentialBridge.storeDeletionReceiptsJson(repeat('\u6a5f', 43_691)));
        // 131,072 one-byte characters sit exactly on the UTF-8 byte bound, so the limit is counted
        // in bytes, not characters.
        assertTrue(DeviceCredentialBridge.storeDeletionReceiptsJson(repeat('x', 131_072)));

        // Unlike the parent session, a deletion-receipt read that fails returns null but keeps the
        // stored ciphertext.
        prefs().edit().remove("deletion_receipts_iv").commit();
        assertNull(DeviceCredentialBridge.getDeletionReceiptsJson());
        assertTrue("a failed read keeps the data", prefs().contains("deletion_receipts_ciphertext"));
    }

    @Test
    public void pb01ContextAndActivationAreKeptApart() {
        // The context and the activation have separate entries, so clearing one leaves the other
        // readable.
        assertTrue(DeviceCredentialBridge.storePb01ContextJson("{\"flow\":\"f1\"}"));
        assertTrue(DeviceCredentialBridge.storePb01ActivationJson("{\"code\":\"a1\"}"));
        assertEquals("{\"flow\":\"f1\"}", DeviceCredentialBridge.getPb01ContextJson());
        assertEquals("{\"code\":\"a1\"}", DeviceCredentialBridge.getPb01ActivationJson());

        assertTrue(DeviceCredentialBridge.clearPb01Context());
        assertNull(DeviceCredentialBridge.getPb01ContextJson());
        assertEquals("{\"code\":\"a1\"}", DeviceCredentialBridge.getPb01ActivationJson());
        assertTrue(DeviceCredentialBridge.clearPb01Activation());
        assertNull(DeviceCredentialBridge.getPb01ActivationJson());

        // 32,768 characters is the largest accepted size for both kinds, and an empty value is
        // refused.
        assertFalse(DeviceCredentialBridge.storePb01ContextJson(repeat('x', 32_769)));
        assertFalse(DeviceCredentialBridge.storePb01ActivationJson(""));
        assertTrue(DeviceCredentialBridge.storePb01ActivationJson(repeat('x', 32_768)));
    }
}
