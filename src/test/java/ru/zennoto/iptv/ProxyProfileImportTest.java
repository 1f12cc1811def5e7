/*
 * Imports an encrypted profile envelope made by the Connector export stand-in. The
 * right password stores only the entry for the fixed proxy, so KzProxy counts as configured; a
 * wrong password throws and leaves the profile stored earlier untouched.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.connector.IpTvProxyProfiles;
import ru.zennoto.stubs.ConnectorExport;

@RunWith(RobolectricTestRunner.class)
public class ProxyProfileImportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one export entry, a secret plus an HTTPS proxy profile. The port is the only profile
     * field that differs between the two entries of an envelope.
     */
    private static JSONObject entry(int port, String secret) throws Exception {
        return new JSONObject().put("secret", secret).put("profile", new JSONObject()
                .put("protocol", "HttpsProxy").put("host", "203.0.113.10").put("port", port)
                .put("username", "IPTV").put("protocol_options", new JSONObject().put("knocking", true)));
    }

    /**
     * Encrypts two entries under the password. The 1083 entry always carries the secret "other"
     * and the 1082 entry carries the given secret, so the assertions can tell by both port and
     * secret which entry the import kept.
     */
    private static byte[] envelope(String password, String secret) throws Exception {
        return ConnectorExport.envelope(password, new JSONArray().put(entry(1083, "other")).put(entry(1082, secret)));
    }

    @Test
    public void rightPasswordStoresTheMatchingEntry() throws Exception {
        // A fresh Robolectric context holds no profile, so configured can turn true only through
        // the save below.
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
            // The envelope is sealed with "second" but opened with "wrong", so save must throw,
            // and fail() catches a silent success.
            ProxyProfileImport.save(context, envelope("second", "new-secret"), "wrong".toCharArray());
            fail();
        } catch (Exception expected) {
        }
        // After the failed import, load still returns the first profile's secret. A failed
        // decryption must therefore neither clear nor partly overwrite the stored profile.
        assertEquals("old-secret", IpTvProxyProfiles.load(context).getString("secret"));
    }
}
