/*
 * The viewer sign-in state behind MediaIdentitySession's Store. load returns null when none is
 * stored, and replace with null erases it.
 */
package ru.zennoto.connector;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpTvMediaViewerSession {
    private IpTvMediaViewerSession() {}

    public static JSONObject load(Context context) throws JSONException {
        return StoredRecord.load(context, "connector-media-viewer-session");
    }

    public static void replace(Context context, JSONObject record) throws IOException {
        StoredRecord.replace(context, "connector-media-viewer-session", record);
    }
}
