/*
 * Imports an encrypted profile envelope built here with the same PBKDF2 + AES-GCM scheme. The
 * right password stores only the entry for the fixed proxy, so KzProxy counts as configured; a
 * wrong password throws and leaves the profile stored earlier untouched.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.connector.IpTvProxyProfiles;

@RunWith(RobolectricTestRunner.class)
public class ProxyProfileImportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject entry(int port, String secret) throws Exception {
        return new JSONObject().put("secret", secret).put("profile", new JSONObject()
                .put("protocol", "HttpsProxy").put("host", "203.0.113.10").put("port", port)
                .put("username", "IPTV").put("protocol_options", new JSONObject().put("knocking", true)));
    }

    private static byte[] envelope(String password, String secret) throws Exception {
        String plain = new JSONObject().put("profiles",
                new JSONArray().put(entry(1083, "other")).put(entry(1082, secret))).toString();
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(nonce);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 210000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return new JSONObject().put("format", "yeti3-encrypted").put("version", 2)
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("ciphertext", Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP))
                .toString().getBytes("UTF-8");
    }

    @Test
    public void rightPasswordStoresTheMatchingEntry() throws Exception {
        assertFalse(KzProxy.configured(context));
        ProxyProfileImport.save(context, envelope("correct horse", "s3cret"), "correct horse".toCharArray());
        assertTrue(KzProxy.configured(context));
        JSONObject stored = IpTvProxyProfiles.load(context);
        assertEquals("s3cret", stored.getString("secret"));
        assertEquals(1082, stored.getJSONObject("profile").getInt("port"));
    }

    @Test
    public void wrongPasswordKeepsTheEarlierProfile() throws Exception {
        ProxyProfileImport.save(context, envelope("first", "old-secret"), "first".toCharArray());
        try {
            ProxyProfileImport.save(context, envelope("second", "new-secret"), "wrong".toCharArray());
            fail();
        } catch (Exception expected) {
        }
        assertEquals("old-secret", IpTvProxyProfiles.load(context).getString("secret"));
    }
}
