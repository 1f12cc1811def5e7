/*
 * Stand-in for the Connector app's profile export: the file a user picks or pushes to import the
 * protected route. It writes the yeti3-encrypted envelope (version 2) over a "profiles" list that
 * holds the IPTV entry for the HTTPS proxy 203.0.113.10:1082 with knocking on, with the given
 * secret. The key is PBKDF2-HMAC-SHA256 of the password over a random salt (210000 iterations, 256
 * bits); the list is sealed with AES-GCM (128-bit tag) under a random 12-byte nonce.
 */
package ru.zennoto.stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectorExport {
    private ConnectorExport() {
    }

    public static byte[] envelope(String password, String secret) throws Exception {
        JSONObject profile = new JSONObject().put("protocol", "HttpsProxy").put("host", "203.0.113.10")
                .put("port", 1082).put("username", KnockRelay.USER).put("corporate", JSONObject.NULL)
                .put("protocol_options", new JSONObject().put("knocking", true));
        return envelope(password, new JSONArray().put(new JSONObject().put("profile", profile).put("secret", secret)));
    }

    /** The export of the given profile entries, each {profile, secret}. */
    public static byte[] envelope(String password, JSONArray profiles) throws Exception {
        byte[] plain = new JSONObject().put("profiles", profiles).toString().getBytes(StandardCharsets.UTF_8);
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(nonce);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 210000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("format", "yeti3-encrypted").put("version", 2)
                .put("salt", base64.encodeToString(salt)).put("nonce", base64.encodeToString(nonce))
                .put("ciphertext", base64.encodeToString(cipher.doFinal(plain)))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
