/*
 * Decrypts a password-protected profile envelope, picks exactly one matching proxy entry and
 * stores it. The envelope must name format yeti3-encrypted with version 1 or 2, and its salt,
 * nonce and ciphertext are Base64-decoded for ProfileCrypto.decrypt. Any mismatch throws before
 * anything is saved. The password and the plaintext are zero-filled on every path.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.zennoto.connector.IpTvProxyProfiles;
import ru.zennoto.connector.ProfileCrypto;

final class ProxyProfileImport {
    static void save(Context context, byte[] source, char[] password) throws Exception {
        byte[] plain = null;
        JSONObject selected = null;
        try {
            JSONObject envelope = new JSONObject(new String(source, "UTF-8"));
            if (!"yeti3-encrypted".equals(envelope.getString("format"))
                    || (envelope.getInt("version") != 1 && envelope.getInt("version") != 2)) throw new IOException();
            plain = ProfileCrypto.decrypt(new String(password),
                    Base64.decode(envelope.getString("salt"), Base64.DEFAULT),
                    Base64.decode(envelope.getString("nonce"), Base64.DEFAULT),
                    Base64.decode(envelope.getString("ciphertext"), Base64.DEFAULT));
            Object value = new JSONTokener(new String(plain, "UTF-8")).nextValue();
            // The decrypted JSON may be a bare array or an object holding a profiles array; any
            // other shape throws a cast or JSON exception.
            JSONArray items = value instanceof JSONArray ? (JSONArray) value
                    : ((JSONObject) value).getJSONArray("profiles");
            if (items.length() > 1000) throw new IOException();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                JSONObject profile = item.optJSONObject("profile");
                // Entries whose protocol, host and port differ from these fixed values are
                // skipped. A second matching entry throws, so the stored profile is never chosen
                // from two matches.
                if (profile == null || !"HttpsProxy".equals(profile.optString("protocol"))
                        || !KzProxy.HOST.equals(profile.optString("host"))
                        || profile.optInt("port") != KzProxy.PORT) continue;
                if (selected != null) throw new IOException();
                selected = KzProxy.validate(item);
            }
            if (selected == null) throw new IOException();
            // Lets a cancel from the activity's shutdownNow stop the import before anything is
            // written.
            if (Thread.currentThread().isInterrupted()) throw new IOException("CANCELED");
            IpTvProxyProfiles.save(context, selected);
            // Reached only after a successful save, so a failed import leaves KzProxy untouched.
            KzProxy.reset();
        } finally {
            Arrays.fill(password, '\0');
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
