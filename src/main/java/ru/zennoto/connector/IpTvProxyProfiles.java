/*
 * The imported proxy profile, kept in "connector-profiles" where KzProxy.configured looks for it.
 * load returns null when nothing has been saved.
 */
package ru.zennoto.connector;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpTvProxyProfiles {
    private IpTvProxyProfiles() {}

    public static JSONObject load(Context context) throws JSONException {
        return StoredRecord.load(context, "connector-profiles");
    }

    public static void save(Context context, JSONObject profile) throws IOException {
        StoredRecord.replace(context, "connector-profiles", profile);
    }
}
